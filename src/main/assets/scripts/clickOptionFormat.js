/* Selects an option (index) of the select (index), or turns it over in a multiple select. */
(function (e, k) {
  var n = ['input', 'change'], i, ev, o = e && e.options[k];
  if (!o) return '';
  if (e.multiple) o.selected = !o.selected;
  else e.selectedIndex = k;
  for (i = 0; i < n.length; i++) {
    ev = document.createEvent('HTMLEvents');
    ev.initEvent(n[i], true, false);
    e.dispatchEvent(ev);
  }
  return '';
})(document.getElementsByTagName('SELECT')[%d], %d)
