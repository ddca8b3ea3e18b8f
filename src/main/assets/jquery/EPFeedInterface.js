/*
 * EPFeedInterface: the page side of the feed bridge of the custom pages (epFeedListener,
 * CustomIntHtmlViewActivity.EPFeedListener): var epFeed = new EPFeedInterface(); epFeed.Init(epFeedListener);
 * The app calls Update() when the feeds change.
 */
function EPFeedInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
    this.onUpdate = null;
}

EPFeedInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epFeedListener || null;
};

EPFeedInterface.prototype._call = function (callback) {
    var id = 'feed' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    return id;
};

/* callback(result, ok); result: {feedtype, ts, limit, val: [items]} */
EPFeedInterface.prototype.Get = function (type, ts, limit, callback) {
    if (this.listener) this.listener.Get(this._call(callback), type, ts, limit);
};

/* The feed items of one item (refType/refTypeId); callback(result, ok) */
EPFeedInterface.prototype.GetFeed822 = function (reqType, ts, epTable, refType, refTypeId, idx, start, stop, rank, limit, callback) {
    if (this.listener) this.listener.Get(this._call(callback), reqType, String(ts), String(epTable), refType, refTypeId,
        idx, start, stop, rank, String(limit));
};

/* Both answers end with (json, ok); the first argument is the request's id. */
EPFeedInterface.prototype.GetResponse = function () {
    var id = arguments[0];
    var json = arguments[arguments.length - 2];
    var ok = arguments[arguments.length - 1];
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    var parsed = null;
    try { parsed = json ? JSON.parse(json) : null; } catch (e) { parsed = null; }
    if (cb) cb(parsed, ok);
};

EPFeedInterface.prototype.Update = function () {
    if (this.onUpdate) this.onUpdate();
};
