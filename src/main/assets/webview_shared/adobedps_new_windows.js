// Injected by DpsSystemWebViewClient when a page has loaded. The viewer's web view has a single
// window, so whatever the page opens in a new one (window.open, or a link whose target is not
// _self, _parent or _top) goes to _adobedps_native_overlay.openInNewWindow(href): the viewer then
// follows navto and goto links, opens http(s) and file links in its in-app browser, and hands
// other schemes to an outside app.
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedpsNewWindows) {
        return;
    }
    window._adobedpsNewWindows = true;

    window.open = function (url) {
        if (url) {
            bridge.openInNewWindow(new URL(url, document.baseURI).href);
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        var link = event.target;
        while (link && !(link.tagName === 'A' && link.href)) {
            link = link.parentElement;
        }
        if (!link || event.defaultPrevented) {
            return;
        }
        var target = (link.getAttribute('target') || '').toLowerCase();
        if (target === '' || target === '_self' || target === '_parent' || target === '_top') {
            return;
        }
        event.preventDefault();
        bridge.openInNewWindow(link.href);
    });
})();
