// The plugin scripts of the app's JavaScript API, loaded by cordova.js. DpsPluginJSInterceptor
// reads the "file" lines to serve these scripts from the app, so each "file" entry stays on a
// line of its own, first in its object, ending with a quote and a comma.
window.cordovaPluginList = [
    {
        "file": "plugins/application.js",
        "service": "CQMApplication"
    },
    {
        "file": "plugins/context.js",
        "service": "CQMContext"
    },
    {
        "file": "plugins/device.js",
        "service": "CQMDevice"
    },
    {
        "file": "plugins/user.js",
        "service": "CQMUser"
    }
];
