// Injected by DpsSystemWebViewClient after adobe_event_bridge.js. _adobedpsScrollableAncestor walks
// from the element a drag started on up through its ancestors, and returns the first one that
// can still scroll along the drag (dX, dY: the finger's move), or null. The page itself (the
// document's scrolling element) is left to the viewer, which knows the web view's scroll range.
(function () {
    function scrolls(style) {
        return style === 'auto' || style === 'scroll';
    }

    window._adobedpsScrollableAncestor = function (element, dX, dY) {
        var horizontal = Math.abs(dX) > Math.abs(dY);
        var root = document.scrollingElement || document.documentElement;
        for (; element && element.nodeType === 1 && element !== root && element !== document.body; element = element.parentElement) {
            var style = window.getComputedStyle(element);
            if (horizontal && scrolls(style.overflowX)
                    && (dX > 0 ? element.scrollLeft > 0 : element.scrollLeft + element.clientWidth < element.scrollWidth)) {
                return element;
            }
            if (!horizontal && scrolls(style.overflowY)
                    && (dY > 0 ? element.scrollTop > 0 : element.scrollTop + element.clientHeight < element.scrollHeight)) {
                return element;
            }
        }
        return null;
    };
})();
