/* Sets the value of the input (index) as if typed. */
(function (e, v) {
  var n = ['input', 'change'], i, ev;
  if (!e) return '';
  e.value = v;
  for (i = 0; i < n.length; i++) {
    ev = document.createEvent('HTMLEvents');
    ev.initEvent(n[i], true, false);
    e.dispatchEvent(ev);
  }
  return '';
})(document.getElementsByTagName('INPUT')[%d], '%s')
