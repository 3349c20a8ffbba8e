/* Brings the element (order in the last getTagText list) into view and gives MyWebView.onSetActiveElementJS "Pos:x,y", its centre as fractions of the view. */
(function (e) {
  var r;
  if (!e) return '';
  e.scrollIntoView();
  if (e.focus) e.focus();
  r = e.getBoundingClientRect();
  return 'Pos:' + (r.left + r.width / 2) / window.innerWidth + ',' + (r.top + r.height / 2) / window.innerHeight;
})((window.bmsTagTextList || [])[%d])
