/*
 * EPViewInterface: the page side of the app's view bridge (epViewListener, EPViewListener.java),
 * created on a page as  var epView = new EPViewInterface(); epView.Init(epViewListener);
 * or by EPViewInterface.GetInstance().
 *
 * It also holds the form helpers of the app's local pages (html/*.html, shown by EPWebView):
 * retrieve() posts the page's fields and the URN of the clicked link to the epWebViewListener
 * bridge, submitUrn(urn) does the same for a given URN, and epClose() closes the page.
 */
function EPViewInterface() {
    this.listener = null;
    this.pauseHandlers = [];
    this.resumeHandlers = [];
    this.resultHandler = null;
}

EPViewInterface.instance = null;

EPViewInterface.GetInstance = function () {
    if (EPViewInterface.instance === null) {
        var view = new EPViewInterface();
        view.Init(window.epViewListener);
    }
    return EPViewInterface.instance;
};

EPViewInterface.prototype.Init = function (listener) {
    this.listener = listener || window.epViewListener || null;
    EPViewInterface.instance = this;
};

EPViewInterface.prototype.Log = function (message) {
    if (this.listener) this.listener.Log(String(message));
};

EPViewInterface.prototype.Close = function () {
    if (this.listener) this.listener.Close();
};

EPViewInterface.prototype.Login = function () {
    if (this.listener) this.listener.Login();
};

EPViewInterface.prototype.CloseAndLaunch = function (urn) {
    if (this.listener) this.listener.CloseAndLaunch(urn);
};

EPViewInterface.prototype.Redraw = function (info) {
    if (this.listener) this.listener.Redraw(typeof info === 'string' ? info : JSON.stringify(info || {}));
};

EPViewInterface.prototype.PostMessage = function (info) {
    if (this.listener) this.listener.PostMessage(typeof info === 'string' ? info : JSON.stringify(info || {}));
};

/* The result comes back through OnResult(ok, data, err) to the handler given here. */
EPViewInterface.prototype.LaunchURNForResult = function (urn, options, handler) {
    this.resultHandler = handler || null;
    if (this.listener) this.listener.LaunchURNForResult(urn, JSON.stringify(options || {}));
};

EPViewInterface.prototype.Download = function (urn) {
    if (this.listener) this.listener.Download(urn);
};

/* Opens a link outside the page (the app decides how: in-app web view or browser). */
EPViewInterface.prototype.OpenDialog = function (url) {
    window.location.href = url;
};

EPViewInterface.prototype.AddPauseHandler = function (fn) {
    this.pauseHandlers.push(fn);
};

EPViewInterface.prototype.AddResumeHandler = function (fn) {
    this.resumeHandlers.push(fn);
};

/* Called by the app when its screen is paused / resumed. */
EPViewInterface.prototype.OnPause = function () {
    for (var i = 0; i < this.pauseHandlers.length; i++) this.pauseHandlers[i]();
};

EPViewInterface.prototype.OnResume = function () {
    for (var i = 0; i < this.resumeHandlers.length; i++) this.resumeHandlers[i]();
};

/* Called by the app with the result of LaunchURNForResult; data is a JSON string. */
EPViewInterface.prototype.OnResult = function (ok, data, err) {
    var parsed = data;
    try {
        parsed = JSON.parse(data);
    } catch (e) {
        parsed = data;
    }
    if (this.resultHandler) this.resultHandler(ok, parsed, err);
};

/* ---------------- local page helpers (EPWebView) ---------------- */

var ep_type = '';
var ep_lastHref = '';

/* Keeps the href of the link being clicked; runs before the link's own onclick. */
document.addEventListener('click', function (e) {
    var node = e.target;
    while (node && node.tagName !== 'A') node = node.parentNode;
    if (node && node.getAttribute) ep_lastHref = node.getAttribute('href') || '';
}, true);

function settype(type) {
    ep_type = type;
}

/* The page's fields by name (or id): text as typed, check boxes as "true"/"false". */
function ep_collect() {
    var data = {};
    var fields = document.querySelectorAll('input, select, textarea');
    for (var i = 0; i < fields.length; i++) {
        var f = fields[i];
        var key = f.name || f.id;
        if (!key) continue;
        if (f.type === 'checkbox') {
            data[key] = f.checked ? 'true' : 'false';
        } else if (f.type === 'radio') {
            if (f.checked) data[key] = f.value;
        } else if (f.type !== 'button' && f.type !== 'submit') {
            data[key] = f.value;
        }
    }
    return data;
}

function submitUrn(urn, flag) {
    var data = ep_collect();
    data.urn = urn;
    if (ep_type) data.type = ep_type;
    if (flag !== undefined) data.flag = String(flag);
    if (window.epWebViewListener) window.epWebViewListener.RetrieveData(JSON.stringify(data));
    return false;
}

/* onclick of an action link: posts the fields with the link's URN; the link is not followed. */
function retrieve(flag) {
    return submitUrn(ep_lastHref, flag);
}

function epClose() {
    if (window.epWebViewListener) window.epWebViewListener.Close();
    return false;
}
