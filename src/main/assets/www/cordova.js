// Page side of the Cordova stand-in. cordova.exec(success, error, service, action, args) calls the
// service's plugin (res/xml/config.xml) through the web view's _cordovaBridge; the app sends each
// result back through cordova.nativeCallback. Once the plugin scripts of cordova_plugins.js have
// loaded, the document gets a "deviceready" event.
(function () {
    if (window.cordova) {
        return;
    }
    var base = document.currentScript ? document.currentScript.src.replace(/[^\/]*$/, '') : '';
    var callbacks = {};
    var nextCallbackId = 0;

    window.cordova = {
        exec: function (success, error, service, action, args) {
            var callbackId = service + (nextCallbackId++);
            callbacks[callbackId] = { success: success, error: error };
            window._cordovaBridge.exec(service, action, callbackId, JSON.stringify(args || []));
        },
        nativeCallback: function (callbackId, isSuccess, message, keepCallback) {
            var callback = callbacks[callbackId];
            if (!callback) {
                return;
            }
            if (!keepCallback) {
                delete callbacks[callbackId];
            }
            var f = isSuccess ? callback.success : callback.error;
            if (typeof f === 'function') {
                f(message);
            }
        }
    };

    function load(file, onDone) {
        var script = document.createElement('script');
        script.src = base + file;
        script.onload = script.onerror = onDone;
        document.head.appendChild(script);
    }

    load('cordova_plugins.js', function () {
        var plugins = window.cordovaPluginList || [];
        var waiting = plugins.length + 1;
        function done() {
            if (--waiting === 0) {
                document.dispatchEvent(new Event('deviceready'));
            }
        }
        plugins.forEach(function (plugin) {
            load(plugin.file, done);
        });
        done();
    });
})();
