/* Calls MyWebView.onChangeEvent whenever a form control of the page changes. */
(function () {
  if (!window.bmsOnChange) {
    window.bmsOnChange = true;
    document.addEventListener('change', function () { window.MyWebView.onChangeEvent(); }, true);
  }
  return '';
})()
