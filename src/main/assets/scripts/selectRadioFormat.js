/* Selects the radio button (input index). */
(function (e) {
  if (e && !e.checked) e.click();
  return '';
})(document.getElementsByTagName('INPUT')[%d])
