/* Gives MyWebView.setCurPosJS the text position (from the last viewResult scan) of the element at the point x,y, or -1. */
(function (x, y) {
  var e = document.elementFromPoint(x * window.innerWidth, y * window.innerHeight);
  while (e && e.bmsPos === undefined) e = e.parentNode;
  return '' + (e ? e.bmsPos : -1);
})(%f, %f)
