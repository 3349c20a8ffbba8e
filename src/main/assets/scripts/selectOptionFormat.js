/* Selects an option (index) of the select (index). */
(function (e, k) {
  var n = ['input', 'change'], i, ev;
  if (!e || k < 0 || k >= e.options.length) return '';
  e.selectedIndex = k;
  for (i = 0; i < n.length; i++) {
    ev = document.createEvent('HTMLEvents');
    ev.initEvent(n[i], true, false);
    e.dispatchEvent(ev);
  }
  return '';
})(document.getElementsByTagName('SELECT')[%d], %d)
