// 页面一侧的桥，由 UniImport 在「执行导入」时先于适配脚本注入。
// 每个调用经 window._shiguangNativeBridge.postMessage 发出 {action, payload, callbackId}，payload 为参数对象的 JSON 字符串；
// 原生侧以 window._shiguangNativeCallback(callbackId, ok, value) 应答，ok 为 false 时 value.message 是原因。
// 重试时会再次注入：未应答的调用保存在 window 上，不会丢失。
(function () {
  var pending = window.__shiguangPending = window.__shiguangPending || {};

  function post(action, args, callbackId) {
    var msg = { action: action, payload: JSON.stringify(args || {}) };
    if (callbackId) msg.callbackId = callbackId;
    window._shiguangNativeBridge.postMessage(JSON.stringify(msg));
  }

  // 需要原生应答的调用：返回 Promise
  function call(action, args) {
    return new Promise(function (resolve, reject) {
      window.__shiguangSeq = (window.__shiguangSeq || 0) + 1;
      var id = 'cb' + window.__shiguangSeq;
      pending[id] = { resolve: resolve, reject: reject };
      post(action, args, id);
    });
  }

  window._shiguangNativeCallback = function (callbackId, ok, value) {
    var p = pending[callbackId];
    if (!p) return;
    delete pending[callbackId];
    if (ok) p.resolve(value);
    else p.reject(new Error(value && value.message));
  };

  function json(v) { return typeof v === 'string' ? v : JSON.stringify(v); }

  window.ShiguangBridge = {
    // 确定 → true，取消 → false
    showAlert: function (titleText, contentText, confirmText) {
      return call('showAlert', { titleText: titleText, contentText: contentText, confirmText: confirmText });
    },
    // 输入的文字，取消 → null；validator 为函数或全局函数名，返回非空文字表示输入无效
    showPrompt: function (titleText, tipText, defaultText, validator) {
      return call('showPrompt', {
        titleText: titleText, tipText: tipText, defaultText: defaultText,
        validatorJsFunction: typeof validator === 'function' ? String(validator) : (validator || '')
      });
    },
    showToast: function (message) {
      post('showToast', { message: message });
      return Promise.resolve();
    },
    // 选中项的序号，取消 → null
    showSingleSelection: function (titleText, items, defaultSelectedIndex) {
      return call('showSingleSelection', {
        titleText: titleText, itemsJsonString: json(items), defaultSelectedIndex: defaultSelectedIndex
      });
    },
    saveCourseConfig: function (config) {
      return call('saveCourseConfig', { configJsonString: json(config) });
    },
    savePresetTimeSlots: function (timeSlots) {
      return call('savePresetTimeSlots', { timeSlotsJsonString: json(timeSlots) });
    },
    saveImportedCourses: function (courses) {
      return call('saveImportedCourses', { coursesJsonString: json(courses) });
    },
    saveComboSchedule: function (schedule) {
      return call('saveComboSchedule', { scheduleJsonString: json(schedule) });
    },
    notifyTaskCompletion: function () {
      post('notifyTaskCompletion', {});
      return Promise.resolve();
    }
  };
})();
