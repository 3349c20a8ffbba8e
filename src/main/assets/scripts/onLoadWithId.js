/* The page as text, with its tags (order,name,from,length,index) and ids (id,from,length), for MyWebView.viewResult. */
(function (idRef, showAll) {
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
  var tags = [], ids = [], active = -1, a = document.activeElement, nm;
  for (i = 0; i < items.length; i++) {
    it = items[i];
    nm = name(it.e, it.t);
    if (nm) tags.push(i + ',' + nm + ',' + it.from + ',' + it.len + ',' + (it.t == 'OPTION' ? it.e.index : it.e.bmsIdx));
    if (it.e.id && !/[,;]/.test(it.e.id)) ids.push(it.e.id + ',' + it.from + ',' + it.len);
    if (idRef && active < 0 && (it.e.id == idRef || (it.t == 'A' && it.e.name == idRef))) active = it.from;
  }
  if (active < 0 && a && a != document.body && a.bmsPos !== undefined) active = a.bmsPos;
  return 'tagList:' + tags.join(';') + (ids.length ? '\nidList:' + ids.join(';') : '') + '\nactivePos:' + active + '\n' + text;
})('%s', %d)
