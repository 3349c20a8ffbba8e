/* Sets an attribute of the element (tag name, index); the value attribute sets what the control holds. */
(function (e, a, v) {
  var n = ['input', 'change'], i, ev;
  if (!e) return '';
  if (a == 'value') e.value = v;
  else e.setAttribute(a, v);
  for (i = 0; i < n.length; i++) {
    ev = document.createEvent('HTMLEvents');
    ev.initEvent(n[i], true, false);
    e.dispatchEvent(ev);
  }
  return '';
})(document.getElementsByTagName('%s')[%d], '%s', '%s')
