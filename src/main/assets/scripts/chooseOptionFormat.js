/* Gives MyWebView.chooseOptionJS "index,selected,label,option,option,...", with comma as &com; and ampersand as &amp;. */
(function (i) {
  var e = document.getElementsByTagName('SELECT')[i], o = [], k, l;
  function esc(s) { return ('' + (s || '')).replace(/&/g, '&amp;').replace(/,/g, '&com;'); }
  if (!e) return i + ',-1,,';
  for (k = 0; k < e.options.length; k++) o.push(esc(e.options[k].text));
  l = (e.labels && e.labels.length) ? e.labels[0].textContent : (e.getAttribute('aria-label') || e.title || e.name);
  return i + ',' + e.selectedIndex + ',' + esc(('' + (l || '')).replace(/\s+/g, ' ').trim()) + ',' + o.join(',');
})(%d)
