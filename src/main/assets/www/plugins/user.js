// JavaScript API of the CQMUser plugin: cqm.user.<action>(success, error, args...) runs the
// plugin's action with the given arguments.
(function () {
    window.cqm = window.cqm || {};
    var api = window.cqm.user = {};
    ['getUserInfo', 'watchUserInfo', 'launchSignInUX', 'signOut', 'refreshSignIn', 'setAuthToken'].forEach(function (action) {
        api[action] = function (success, error) {
            cordova.exec(success, error, 'CQMUser', action, Array.prototype.slice.call(arguments, 2));
        };
    });
})();
