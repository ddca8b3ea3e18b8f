/*
 * EPEventInterface: the page side of the event bridge (epEventListener, EPEventListener.java):
 * var epEvent = new EPEventInterface(); epEvent.Init(epEventListener);
 * The lookups answer one at a time through ReturnEvents / ReturnConfid / ReturnCode.
 */
function EPEventInterface() {
    this.listener = null;
    this.pending = null;
    this.onStatus = null;
}

EPEventInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epEventListener || null;
};

/* onStatus(confid, {state, data: {perc, msg}}) for the downloads while registered */
EPEventInterface.prototype.Register = function (onStatus) {
    this.onStatus = onStatus || this.onStatus;
    if (this.listener) this.listener.Register();
};
EPEventInterface.prototype.Unregister = function () {
    if (this.listener) this.listener.Unregister();
};
EPEventInterface.prototype.StatusUpdate = function (confid, json) {
    var s = null;
    try { s = JSON.parse(json).data; } catch (e) { s = null; }
    if (this.onStatus) this.onStatus(confid, s);
};

/* callback(status, data, error) */
EPEventInterface.prototype.GetEventsByOrgid = function (orgId, callback) {
    this.pending = callback;
    if (this.listener) this.listener.GetEventsByOrgid(orgId, '');
};
EPEventInterface.prototype.GetEventsByParentConfid = function (confid, callback) {
    this.pending = callback;
    if (this.listener) this.listener.GetEventsByParentConfid(confid, '');
};
EPEventInterface.prototype.GetEventByConfid = function (confid, callback) {
    this.pending = callback;
    if (this.listener) this.listener.GetEventByConfid(confid, '');
};
EPEventInterface.prototype.GetEventByCode = function (code, callback) {
    this.pending = callback;
    if (this.listener) this.listener.GetEventByCode(code, '');
};
EPEventInterface.prototype._return = function (status, data, error) {
    var cb = this.pending;
    this.pending = null;
    var parsed = data;
    try { parsed = JSON.parse(data); } catch (e) { parsed = data; }
    if (cb) cb(status, parsed, error);
};
EPEventInterface.prototype.ReturnEvents = function (status, data, error) { this._return(status, data, error); };
EPEventInterface.prototype.ReturnConfid = function (status, data, error) { this._return(status, data, error); };
EPEventInterface.prototype.ReturnCode = function (status, data, error) { this._return(status, data, error); };

EPEventInterface.prototype.Download = function (confid, projectId) {
    if (this.listener) this.listener.Download(confid, projectId);
};
EPEventInterface.prototype.Cancel = function (confid) {
    if (this.listener) this.listener.Cancel(confid);
};
EPEventInterface.prototype.Open = function (projectId) {
    if (this.listener) this.listener.Open(projectId);
};
EPEventInterface.prototype.Delete = function (confid) {
    if (this.listener) this.listener.Delete(confid);
};
