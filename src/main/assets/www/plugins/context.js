// JavaScript API of the CQMContext plugin: cqm.context.<action>(success, error, args...) runs the
// plugin's action with the given arguments.
(function () {
    window.cqm = window.cqm || {};
    var api = window.cqm.context = {};
    ['getInfo', 'getBackgroundImage', 'getThumbnailImage', 'getSocialSharingImage', 'getEntity', 'getChildren', 'getNextPage', 'getContentLocation', 'getEntitlementInfo'].forEach(function (action) {
        api[action] = function (success, error) {
            cordova.exec(success, error, 'CQMContext', action, Array.prototype.slice.call(arguments, 2));
        };
    });
})();
