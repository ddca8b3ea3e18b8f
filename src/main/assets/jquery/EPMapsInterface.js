/*
 * EPMapsInterface: the page side of the map bridge (epMapsListener, EPMapsListener.java),
 * created on a map page as  var epMap = new EPMapsInterface(); epMap.Init(epMapsListener);
 * Requests take a callback; the app answers through the *Response methods.
 */
function EPMapsInterface() {
    this.listener = null;
    this.callbacks = {};
    this.nextId = 1;
    this.onMappathUpdated = null;
    this.onForceResize = null;
}

EPMapsInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epMapsListener || null;
};

EPMapsInterface.prototype._call = function (callback) {
    var id = 'map' + (this.nextId++);
    this.callbacks[id] = callback || function () {};
    return id;
};

EPMapsInterface.prototype._done = function (id, args) {
    var cb = this.callbacks[id];
    delete this.callbacks[id];
    if (cb) cb.apply(null, args);
};

function ep_parse(json) {
    try { return JSON.parse(json); } catch (e) { return null; }
}

/* callback(pins, ok); pins: [{title, subtitle, link, location, x, y, id, starred, noted, scheduled, cme}] */
EPMapsInterface.prototype.GetPins = function (mapName, minX, minY, xLen, yLen, callback) {
    if (this.listener) this.listener.GetPins(this._call(callback), mapName, minX, minY, xLen, yLen);
};
EPMapsInterface.prototype.GetPinsResponse = function (id, mapName, pins, ok) {
    this._done(id, [ep_parse(pins) || [], ok]);
};

/* callback(pin, ok); pin as in GetPins, with the locationid of its room */
EPMapsInterface.prototype.MapClick = function (mapName, minX, minY, xLen, yLen, callback) {
    if (this.listener) this.listener.MapClick(this._call(callback), mapName, minX, minY, xLen, yLen);
};
EPMapsInterface.prototype.MapClickResponse = function (id, pin, ok) {
    this._done(id, [ep_parse(pin), ok]);
};

/* locations: room names joined with "|"; callback(pins, ok) */
EPMapsInterface.prototype.GetPinsForLocations = function (locations, callback) {
    if (this.listener) this.listener.GetPinsForLocations(this._call(callback), locations);
};

/* callback(route, ok, error) */
EPMapsInterface.prototype.GetRoute = function (startAccessId, destAccessId, callback) {
    if (this.listener) this.listener.GetRoute(this._call(callback), startAccessId, destAccessId);
};
EPMapsInterface.prototype.GetRouteResponse = function (id, route, ok, error) {
    this._done(id, [ep_parse(route), ok, error]);
};

/* callback(points, ok, error) */
EPMapsInterface.prototype.GetShortestRoute = function (mapPath, sx, sy, ex, ey, callback) {
    if (this.listener) this.listener.GetShortestRoute(this._call(callback), mapPath, sx, sy, ex, ey);
};
EPMapsInterface.prototype.GetShortestRouteResponse = function (id, points, ok, error) {
    this._done(id, [ep_parse(points), ok, error]);
};

EPMapsInterface.prototype.IndexMapClick = function (unused, mapId) {
    if (this.listener) this.listener.IndexMapClick(mapId);
};

EPMapsInterface.prototype.IndexVenueClick = function (unused, venueId) {
    if (this.listener) this.listener.IndexVenueClick(venueId);
};

EPMapsInterface.prototype.Launch = function (urn) {
    if (this.listener) this.listener.Launch(urn);
};

/* Called by the app when a map image has been downloaded: the page shows path for mapName. */
EPMapsInterface.prototype.MappathUpdated = function (mapName, path) {
    if (this.onMappathUpdated) this.onMappathUpdated(mapName, path);
};

/* Called by the app when the map's view changed size. */
EPMapsInterface.prototype.ForceResizeAction = function () {
    if (this.onForceResize) this.onForceResize();
};
