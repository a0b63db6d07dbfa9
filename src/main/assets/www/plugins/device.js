// JavaScript API of the CQMDevice plugin: cqm.device.<action>(success, error, args...) runs the
// plugin's action with the given arguments.
(function () {
    window.cqm = window.cqm || {};
    var api = window.cqm.device = {};
    ['getDeviceInfo'].forEach(function (action) {
        api[action] = function (success, error) {
            cordova.exec(success, error, 'CQMDevice', action, Array.prototype.slice.call(arguments, 2));
        };
    });
})();
