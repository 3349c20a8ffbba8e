/* The ids of the page (id,from,length) and the text position at the point x,y, for MyWebView.onGetTagIdTextJS. */
(function (showAll, x, y) {
  var text = '', items = [], all = document.getElementsByTagName('*'), seen = {}, i, it;
  for (i = 0; i < all.length; i++) {
    seen[all[i].tagName] = (seen[all[i].tagName] || 0) + 1;
    all[i].bmsIdx = seen[all[i].tagName] - 1;
    all[i].bmsPos = undefined;
  }
  function tail() { return text.charAt(text.length - 1); }
  function name(e, t) {
    var r = e.getAttribute('role');
    if (t == 'INPUT' || t == 'BUTTON') return t + '/' + e.type;
    if (t == 'A' ? e.hasAttribute('href') : /^(H[1-6]|UL|OL|DL|LI|DT|DD|TABLE|FORM|SELECT|OPTION|TEXTAREA|IMG)$/.test(t)) return t;
    return (r == 'link' || r == 'button') ? t + '/' + r : null;
  }
  function control(e, t) {
    var y = e.type;
    if (t == 'TEXTAREA') return '[' + e.value + ']';
    if (t == 'SELECT') return (e.multiple || e.size > 1) ? null : '{' + (e.selectedIndex < 0 ? '' : e.options[e.selectedIndex].text) + '}';
    if (t == 'OPTION') return (e.selected ? '(*) ' : '( ) ') + e.text;
    if (t == 'IMG') return e.alt ? '<' + e.alt + '>' : (showAll ? '<img>' : '');
    if (t != 'INPUT') return null;
    if (y == 'checkbox') return e.checked ? '[x]' : '[ ]';
    if (y == 'radio') return e.checked ? '(*)' : '( )';
    if (y == 'password') return '[' + e.value.replace(/./g, '*') + ']';
    if (/^(submit|reset|button|image|file)$/.test(y)) return '<' + (e.value || e.alt || y) + '>';
    return '[' + e.value + ']';
  }
  function walk(n) {
    var t, s, c, k, block, me;
    if (n.nodeType == 3) {
      s = n.nodeValue.replace(/\s+/g, ' ');
      if (!text || tail() == '\n' || tail() == ' ') s = s.replace(/^ /, '');
      text += s;
      return;
    }
    if (n.nodeType != 1) return;
    t = n.tagName.toUpperCase();
    if (/^(SCRIPT|STYLE|NOSCRIPT|TEMPLATE|HEAD)$/.test(t)) return;
    if (!showAll && (s = window.getComputedStyle(n)) && (s.display == 'none' || s.visibility == 'hidden')) return;
    block = /^(ADDRESS|ARTICLE|ASIDE|BLOCKQUOTE|BR|CAPTION|DD|DIV|DL|DT|FIELDSET|FIGURE|FOOTER|FORM|H[1-6]|HEADER|HR|LI|MAIN|NAV|OL|OPTION|P|PRE|SECTION|TABLE|TR|UL)$/.test(t);
    c = control(n, t);
    if (block) { if (text && tail() != '\n') text += '\n'; }
    else if ((c || t == 'TD' || t == 'TH') && text && tail() != '\n' && tail() != ' ') text += ' ';
    me = { e: n, t: t, from: text.length, len: 0 };
    items.push(me);
    n.bmsPos = me.from;
    if (c !== null) text += c;
    else for (k = n.firstChild; k; k = k.nextSibling) walk(k);
    me.len = text.length - me.from;
    if (block && text && tail() != '\n') text += '\n';
  }
  walk(document.body || document.documentElement);
  var ids = [], at = x < 0 ? null : document.elementFromPoint(x * window.innerWidth, y * window.innerHeight);
  for (i = 0; i < items.length; i++) {
    it = items[i];
    if (it.e.id && !/[,;]/.test(it.e.id)) ids.push(it.e.id + ',' + it.from + ',' + it.len);
  }
  while (at && at.bmsPos === undefined) at = at.parentNode;
  return 'tagIdCount:' + ids.length + '\ncurIdIndex:' + (at ? at.bmsPos : -1) + '\ntagIdList:' + ids.join(';') + '\n' + text;
})(%d, %f, %f)
