// Compact controls for the site's pages inside the app. The app may run this several times on one
// page, so the style is added only once.
(function () {
  if (document.getElementById('fieldhub-lite-controls')) return;
  var style = document.createElement('style');
  style.id = 'fieldhub-lite-controls';
  style.textContent = 'button,input,select,textarea,.btn{font-size:15px;min-height:40px;padding:6px 10px}';
  (document.head || document.documentElement).appendChild(style);
})();
