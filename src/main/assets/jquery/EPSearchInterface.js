/*
 * EPSearchInterface: the page side of the map search bridge (epSearchListener,
 * EPSearchListener.java): var epSearch = new EPSearchInterface(); epSearch.Init(epSearchListener);
 */
function EPSearchInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
}

EPSearchInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epSearchListener || null;
};

EPSearchInterface.prototype._call = function (callback) {
    var id = 'search' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    return id;
};

EPSearchInterface.prototype._done = function (id, args) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    if (cb) cb.apply(null, args);
};

/* callback(term, ids, ok): the ids found; the map then shows only their pins */
EPSearchInterface.prototype.Search = function (term, callback) {
    if (this.listener) this.listener.Search(this._call(callback), term);
};
EPSearchInterface.prototype.SearchResponse = function (id, term, ids, ok) {
    var list = [];
    try { list = JSON.parse(ids); } catch (e) { list = []; }
    this._done(id, [term, list, ok]);
};

/* callback(ok) */
EPSearchInterface.prototype.Clear = function (callback) {
    if (this.listener) this.listener.Clear(this._call(callback));
};
EPSearchInterface.prototype.ClearResponse = function (id, ok) {
    this._done(id, [ok]);
};
