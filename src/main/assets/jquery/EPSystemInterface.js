/*
 * EPSystemInterface: the page side of the system status bridge (epSystemListener,
 * EPSystemListener.java): var epSystem = new EPSystemInterface(); epSystem.Init(epSystemListener);
 */
function EPSystemInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
    this.onStatus = null;
    this.dataCallback = null;
}

EPSystemInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epSystemListener || null;
};

/* onStatus(message) is called with each status the app sends while registered */
EPSystemInterface.prototype.Register = function (onStatus) {
    this.onStatus = onStatus || this.onStatus;
    if (this.listener) this.listener.Register();
};

EPSystemInterface.prototype.Unregister = function () {
    if (this.listener) this.listener.Unregister();
};

/* callback(status) */
EPSystemInterface.prototype.GetStatus = function (callback) {
    var id = 'sys' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    if (this.listener) this.listener.GetStatus(id);
};
EPSystemInterface.prototype.ReturnStatus = function (status, id) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    if (cb) cb(status);
};

EPSystemInterface.prototype.SetStatus = function (message) {
    if (this.onStatus) this.onStatus(message);
};

/* callback(data) */
EPSystemInterface.prototype.GetData = function (callback) {
    this.dataCallback = callback;
    if (this.listener) this.listener.GetData();
};
EPSystemInterface.prototype.GetDataResponse = function (data) {
    var parsed = data;
    try { parsed = JSON.parse(data); } catch (e) { parsed = data; }
    if (this.dataCallback) this.dataCallback(parsed);
};

EPSystemInterface.prototype.CopyToClipboard = function (text) {
    if (this.listener) this.listener.CopyToClipboard(text);
};
