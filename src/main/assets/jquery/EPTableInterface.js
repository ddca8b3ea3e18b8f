/*
 * EPTableInterface: the page side of the table bridge (epTableListener, EPTableListener.java):
 * var epTable = new EPTableInterface(); epTable.Init(epTableListener);
 */
function EPTableInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
}

EPTableInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epTableListener || null;
};

EPTableInterface.prototype._call = function (callback) {
    var id = 'table' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    return id;
};

EPTableInterface.prototype._done = function (id, data, extra, ok) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    var parsed = null;
    try { parsed = data ? JSON.parse(data) : null; } catch (e) { parsed = null; }
    if (cb) cb(parsed, ok, extra);
};

/* callback(record, ok) */
EPTableInterface.prototype.Get = function (tableName, dataId, callback) {
    if (this.listener) this.listener.Get(this._call(callback), tableName, dataId);
};
EPTableInterface.prototype.GetResponse = function (id, tableName, dataId, data, ok) {
    this._done(id, data, dataId, ok);
};

/* callback(record, ok, id): id is handed back as given */
EPTableInterface.prototype.GetTableData = function (tableName, dataId, elementId, callback) {
    if (this.listener) this.listener.GetTableData(this._call(callback), tableName, dataId, elementId);
};
EPTableInterface.prototype.GetTableDataResponse = function (id, tableName, dataId, data, elementId, ok) {
    this._done(id, data, elementId, ok);
};
