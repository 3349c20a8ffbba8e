/* Clicks the element (tag name, index). */
(function (e) {
  if (e) e.click();
  return '';
})(document.getElementsByTagName('%s')[%d])
