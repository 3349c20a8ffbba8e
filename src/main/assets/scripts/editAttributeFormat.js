/* Gives MyWebView.editElemAttribValueJS "tag,index,attribute,value,label", with comma as &com; and ampersand as &amp;. */
(function (t, i, a) {
  var e = document.getElementsByTagName(t)[i], v = '', l = '';
  function esc(s) { return ('' + (s || '')).replace(/&/g, '&amp;').replace(/,/g, '&com;'); }
  if (e) {
    v = (a == 'value') ? e.value : e.getAttribute(a);
    l = (e.labels && e.labels.length) ? e.labels[0].textContent : (e.getAttribute('aria-label') || e.placeholder || e.title || e.name);
  }
  return t + ',' + i + ',' + a + ',' + esc(v) + ',' + esc(('' + (l || '')).replace(/\s+/g, ' ').trim());
})('%s', %d, '%s')
