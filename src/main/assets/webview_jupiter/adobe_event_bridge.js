// Injected by DpsSystemWebViewClient when a page has loaded. Reports the page's touches to the
// viewer through _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, dX, dY, consumed), so
// the viewer can tell whether a drag scrolls the page or goes to the viewer (to change articles).
// dX and dY are the finger's move since the last event. A move counts as consumed when the page's
// own handlers prevented it, or when an element under the finger can still scroll along it
// (_adobedpsScrollableAncestor, from adobedps_walk_dom_elements.js).
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;
    var lastX = 0, lastY = 0;

    function report(event, dX, dY, consumed) {
        bridge.jsEvent(event.type, Math.round(window.scrollX), Math.round(window.scrollY), Math.round(dX), Math.round(dY), consumed);
    }

    // Listening on window, after the page's own listeners, lets defaultPrevented show their choice.
    window.addEventListener('touchstart', function (event) {
        lastX = event.touches[0].screenX;
        lastY = event.touches[0].screenY;
        report(event, 0, 0, event.defaultPrevented);
    }, { passive: true });

    window.addEventListener('touchmove', function (event) {
        var dX = event.touches[0].screenX - lastX;
        var dY = event.touches[0].screenY - lastY;
        lastX = event.touches[0].screenX;
        lastY = event.touches[0].screenY;
        var consumed = event.defaultPrevented
            || (typeof window._adobedpsScrollableAncestor === 'function' && window._adobedpsScrollableAncestor(event.target, dX, dY) !== null);
        report(event, dX, dY, consumed);
    }, { passive: true });

    ['touchend', 'touchcancel'].forEach(function (type) {
        window.addEventListener(type, function (event) {
            report(event, 0, 0, event.defaultPrevented);
        }, { passive: true });
    });
})();
