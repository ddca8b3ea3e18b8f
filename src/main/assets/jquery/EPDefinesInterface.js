/*
 * EPDefinesInterface: the page side of the defines bridge (epDefinesListener,
 * EPDefinesListener.java): var epDefines = new EPDefinesInterface(); epDefines.Init(epDefinesListener);
 */
function EPDefinesInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
}

EPDefinesInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epDefinesListener || null;
};

EPDefinesInterface.prototype._call = function (callback) {
    var id = 'def' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    return id;
};

EPDefinesInterface.prototype._done = function (id, args) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    if (cb) cb.apply(null, args);
};

/* callback(name, value, found) */
EPDefinesInterface.prototype.GetDefine = function (name, callback) {
    if (this.listener) this.listener.GetDefine(this._call(callback), name);
};
EPDefinesInterface.prototype.GetDefineResponse = function (id, name, value, found) {
    this._done(id, [name, value, found]);
};

/* callback(id, text): the localized string of that number */
EPDefinesInterface.prototype.GetString = function (number, callback) {
    if (this.listener) this.listener.GetString(this._call(callback), number);
};
EPDefinesInterface.prototype.GetStringResponse = function (id, number, text) {
    this._done(id, [number, text]);
};
