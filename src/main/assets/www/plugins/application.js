// JavaScript API of the CQMApplication plugin: cqm.application.<action>(success, error, args...) runs the
// plugin's action with the given arguments.
(function () {
    window.cqm = window.cqm || {};
    var api = window.cqm.application = {};
    ['getApplicationInfo', 'watchApplicationInfo'].forEach(function (action) {
        api[action] = function (success, error) {
            cordova.exec(success, error, 'CQMApplication', action, Array.prototype.slice.call(arguments, 2));
        };
    });
})();
