/*
 * EPConnectInterface: the page side of the user profile bridge (epConnectListener,
 * EPConnectListener.java): var epConnect = new EPConnectInterface(); epConnect.Init(epConnectListener);
 * Requests with a callId take a callback; the app answers through the *Response methods.
 */
function EPConnectInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
    this.userIdCallback = null;
    this.userNameCallback = null;
    this.userTypeCallback = null;
    this.blockedCallback = null;
}

EPConnectInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epConnectListener || null;
};

EPConnectInterface.prototype._call = function (callback) {
    var id = 'conn' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    return id;
};

EPConnectInterface.prototype._done = function (id, args) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    if (cb) cb.apply(null, args);
};

/* callback(val, ok) */
EPConnectInterface.prototype.Set = function (table, type, tid, idx, oper, val, callback) {
    if (this.listener) this.listener.Set(this._call(callback), table, type, tid, idx, oper, val);
};
EPConnectInterface.prototype.SetResponse = function (id, table, type, tid, idx, val, ok) {
    this._done(id, [val, ok]);
};

/* idx '' gives the last item; callback(val, ok, idx) */
EPConnectInterface.prototype.Get = function (table, type, tid, idx, callback) {
    if (this.listener) this.listener.Get(this._call(callback), table, type, tid, idx);
};
EPConnectInterface.prototype.GetResponse = function (id, table, type, tid, idx, val, ok) {
    this._done(id, [val, ok, idx]);
};

/* callback(tid, idx, ..., ok) */
EPConnectInterface.prototype.GetLastItem = function (table, type, callback) {
    if (this.listener) this.listener.GetLastItem(this._call(callback), table, type);
};
EPConnectInterface.prototype.GetLastItemResponse = function (id) {
    this._done(id, Array.prototype.slice.call(arguments, 3));
};

EPConnectInterface.prototype.GetUserId = function (callback) {
    this.userIdCallback = callback;
    if (this.listener) this.listener.GetUserId('');
};
EPConnectInterface.prototype.GetUserIdResponse = function (userId, ok) {
    if (this.userIdCallback) this.userIdCallback(userId, ok);
};

EPConnectInterface.prototype.GetUserName = function (callback) {
    this.userNameCallback = callback;
    if (this.listener) this.listener.GetUserName('');
};
EPConnectInterface.prototype.GetUserNameResponse = function (name, ok) {
    if (this.userNameCallback) this.userNameCallback(name, ok);
};

EPConnectInterface.prototype.GetUserType = function (callback) {
    this.userTypeCallback = callback;
    if (this.listener) this.listener.GetUserType();
};
EPConnectInterface.prototype.GetUserTypeResponse = function (type, ok) {
    if (this.userTypeCallback) this.userTypeCallback(type, ok);
};

/* callback(time, serverTime) */
EPConnectInterface.prototype.GetTime = function (callback) {
    if (this.listener) this.listener.GetTime(this._call(callback));
};
EPConnectInterface.prototype.GetTimeResponse = function (id, time, serverTime) {
    this._done(id, [time, serverTime]);
};

/* callback(loggedIn, userId) */
EPConnectInterface.prototype.GetLoggedIn = function (callback) {
    if (this.listener) this.listener.GetLoggedIn(this._call(callback));
};
EPConnectInterface.prototype.GetLoggedInResponse = function (id, loggedIn, userId) {
    this._done(id, [loggedIn === 'true', userId]);
};

EPConnectInterface.prototype.IsUserBlocked = function (callback) {
    this.blockedCallback = callback;
    if (this.listener) this.listener.IsUserBlocked('');
};
EPConnectInterface.prototype.IsUserBlockedResponse = function (blocked, ok) {
    if (this.blockedCallback) this.blockedCallback(blocked === 'true', ok);
};

EPConnectInterface.prototype.Login = function () {
    if (this.listener) this.listener.Login();
};
