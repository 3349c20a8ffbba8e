/* Turns the check box (input index) over. */
(function (e) {
  if (e) e.click();
  return '';
})(document.getElementsByTagName('INPUT')[%d])
