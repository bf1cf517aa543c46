// 通用表格适配：读取表头含「课程、教师、地点、星期、节次、周次」的课表，保存课程后通知导入完成。
(function () {
  var B = window.ShiguangBridge;
  var COLS = { name: '课程', teacher: '教师', position: '地点', day: '星期', sections: '节次', weeks: '周次' };

  function text(cell) { return cell ? (cell.textContent || '').replace(/\s+/g, ' ').trim() : ''; }

  // 1-7 或 一…日（天）
  function parseDay(s) {
    var n = parseInt(s, 10);
    if (n >= 1 && n <= 7) return n;
    var m = s.match(/[一二三四五六日天]/);
    return m ? '一二三四五六日天'.indexOf(m[0]) % 7 + 1 : 0;
  }

  // "3-4" 或 "3"
  function parseSections(s) {
    var m = s.match(/(\d+)\s*(?:-\s*(\d+))?/);
    return m ? [+m[1], +(m[2] || m[1])] : null;
  }

  // "1-16"、"1,3,5"、"2-8,10"，可带「周」
  function parseWeeks(s) {
    var out = [];
    s.replace(/周/g, '').split(/[,，]/).forEach(function (part) {
      var m = part.trim().match(/^(\d+)\s*(?:-\s*(\d+))?$/);
      if (!m) return;
      for (var w = +m[1]; w <= +(m[2] || m[1]); w++) if (out.indexOf(w) < 0) out.push(w);
    });
    return out.sort(function (a, b) { return a - b; });
  }

  function findTable() {
    var tables = document.getElementsByTagName('table');
    for (var t = 0; t < tables.length; t++) {
      var rows = tables[t].rows;
      if (!rows.length) continue;
      var map = {}, found = 0;
      for (var c = 0; c < rows[0].cells.length; c++) {
        var h = text(rows[0].cells[c]);
        for (var key in COLS) {
          if (map[key] === undefined && h.indexOf(COLS[key]) >= 0) { map[key] = c; found++; break; }
        }
      }
      if (found === 6) return { rows: rows, map: map };
    }
    return null;
  }

  var table = findTable();
  if (!table) {
    B.showAlert('导入失败', '当前页面没有找到课表：需要表头含「课程、教师、地点、星期、节次、周次」的表格', '知道了');
    return;
  }
  var courses = [];
  for (var r = 1; r < table.rows.length; r++) {
    var cells = table.rows[r].cells;
    var get = function (key) { return text(cells[table.map[key]]); };
    var name = get('name'), day = parseDay(get('day')), sec = parseSections(get('sections'));
    if (!name || !day || !sec) continue;
    var course = { name: name, teacher: get('teacher'), position: get('position'), day: day,
      startSection: sec[0], endSection: sec[1] };
    var weeks = parseWeeks(get('weeks'));
    if (weeks.length) course.weeks = weeks;
    courses.push(course);
  }
  if (!courses.length) {
    B.showAlert('导入失败', '课表里没有读到课程', '知道了');
    return;
  }
  B.saveImportedCourses(courses).then(function () {
    return B.notifyTaskCompletion();
  }).catch(function (e) {
    B.showAlert('导入失败', e.message, '知道了');
  });
})();
