/* Clicks the link (tag name, index) and gives its address to MyWebView.jumpToJS. */
(function (e) {
  if (!e) return '';
  e.click();
  return e.href ? '' + e.href : '';
})(document.getElementsByTagName('%s')[%d])
