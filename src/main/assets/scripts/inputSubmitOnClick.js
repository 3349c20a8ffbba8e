/* On a click on a submit button, hands the form to MyWebView.onFormSubmitJS as method, tab, action, tab, urlencoded fields. */
(function () {
  if (window.bmsOnSubmitClick) return '';
  window.bmsOnSubmitClick = true;
  document.addEventListener('click', function (ev) {
    var b = ev.target, f, p = [], i, k, e;
    function add(n, v) { p.push(encodeURIComponent(n) + '=' + encodeURIComponent(v)); }
    while (b && !(b.form && /^(INPUT|BUTTON)$/.test(b.tagName) && /^(submit|image)$/.test(b.type))) b = b.parentNode;
    if (!b) return;
    f = b.form;
    for (i = 0; i < f.elements.length; i++) {
      e = f.elements[i];
      if (!e.name || e.disabled || /^(submit|image|button|reset|file)$/.test(e.type) || (/^(checkbox|radio)$/.test(e.type) && !e.checked)) continue;
      if (e.tagName == 'SELECT') { for (k = 0; k < e.options.length; k++) if (e.options[k].selected) add(e.name, e.options[k].value); }
      else add(e.name, e.value);
    }
    if (b.name) add(b.name, b.value);
    window.MyWebView.onFormSubmitJS((b.getAttribute('formmethod') || f.method) + '\t'
      + (b.getAttribute('formaction') ? b.formAction : f.action) + '\t' + p.join('&'));
  }, true);
  return '';
})()
