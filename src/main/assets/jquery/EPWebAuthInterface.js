/*
 * EPWebAuthInterface: the page side of the web authentication bridge (epWebAuthListener,
 * EPWebAuthListener.java): var epWebAuth = new EPWebAuthInterface(); epWebAuth.Init(epWebAuthListener);
 */
function EPWebAuthInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
}

EPWebAuthInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epWebAuthListener || null;
};

/* callback(auth, loggedIn); auth: {confid, loggedin, username, password, app_auth_1, app_auth_2} */
EPWebAuthInterface.prototype.GetAuth = function (callback) {
    var id = 'auth' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    if (this.listener) this.listener.GetAuth(id);
};
EPWebAuthInterface.prototype.GetAuthResponse = function (id, auth, loggedIn) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    var parsed = {};
    try { parsed = JSON.parse(auth); } catch (e) { parsed = {}; }
    if (cb) cb(parsed, loggedIn);
};

EPWebAuthInterface.prototype.Login = function () {
    if (this.listener) this.listener.Login();
};
