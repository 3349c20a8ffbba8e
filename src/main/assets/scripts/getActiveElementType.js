/* Gives MyWebView.isEditableStateJS the focused element as TAG or INPUT/type. */
(function (e) {
  if (!e || !e.tagName) return '';
  return e.tagName == 'INPUT' ? 'INPUT/' + e.type : e.tagName;
})(document.activeElement)
