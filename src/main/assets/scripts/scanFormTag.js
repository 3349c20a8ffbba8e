/* Lists the form (index) and its fields, a line each, for MyWebView.getFormDlgInfoJS. */
(function (f) {
  var r = [], i, e;
  if (!f) return '';
  r.push('FORM ' + f.method + ' ' + f.action);
  for (i = 0; i < f.elements.length; i++) {
    e = f.elements[i];
    r.push(e.tagName + '/' + e.type + ' ' + e.name + '=' + e.value);
  }
  return r.join('\r\n') + '\r\n';
})(document.forms[%d])
