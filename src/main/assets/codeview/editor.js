/*
 * The editor page of CodeView: a plain textarea with its own undo history and the selection
 * actions of the editor's action bar. The app calls these global functions:
 *   setCode(text)  - CodeView, with the text in a JavaScript string literal;
 *   grabCode()     - hands the text to the app's bridge, JSInterface.grabCode(text);
 *   undo(), redo(), selectRange() and selection.cancel/copy/cut/down/left/paste/right/
 *   selectAll/selectLine/up().
 * The page tells CodeView it is ready through CodeView.onReady().
 */
var editor = null;
var language = 'text';
var undoStack = [];
var redoStack = [];
var lastState = null;
var clipboard = '';
var HISTORY_LIMIT = 200;

// The end of a selection that the arrow actions move; the other end stays put.
var anchor = 0;
var focusPos = 0;

function snapshot() {
    return { value: editor.value, start: editor.selectionStart, end: editor.selectionEnd };
}

function restore(state) {
    editor.value = state.value;
    editor.setSelectionRange(state.start, state.end);
    anchor = state.start;
    focusPos = state.end;
    lastState = snapshot();
}

// Called after every change: the state before it goes on the undo stack.
function recordChange() {
    if (lastState !== null && lastState.value !== editor.value) {
        undoStack.push(lastState);
        if (undoStack.length > HISTORY_LIMIT) {
            undoStack.shift();
        }
        redoStack = [];
    }
    lastState = snapshot();
}

function setCode(text) {
    editor.value = text;
    editor.setSelectionRange(0, 0);
    anchor = 0;
    focusPos = 0;
    undoStack = [];
    redoStack = [];
    lastState = snapshot();
}

function grabCode() {
    JSInterface.grabCode(editor.value);
}

function undo() {
    if (undoStack.length === 0) {
        return;
    }
    redoStack.push(snapshot());
    restore(undoStack.pop());
}

function redo() {
    if (redoStack.length === 0) {
        return;
    }
    undoStack.push(snapshot());
    restore(redoStack.pop());
}

function setSelection(from, to) {
    var length = editor.value.length;
    from = Math.max(0, Math.min(from, length));
    to = Math.max(0, Math.min(to, length));
    anchor = from;
    focusPos = to;
    editor.focus();
    if (to < from) {
        editor.setSelectionRange(to, from, 'backward');
    } else {
        editor.setSelectionRange(from, to, 'forward');
    }
}

function replaceSelection(text) {
    var start = editor.selectionStart;
    var end = editor.selectionEnd;
    editor.value = editor.value.substring(0, start) + text + editor.value.substring(end);
    setSelection(start + text.length, start + text.length);
    recordChange();
}

function lineStart(pos) {
    return editor.value.lastIndexOf('\n', pos - 1) + 1;
}

function lineEnd(pos) {
    var end = editor.value.indexOf('\n', pos);
    return end < 0 ? editor.value.length : end;
}

// The same column on the line before (direction -1) or after (+1), or the nearest end of text.
function verticalMove(pos, direction) {
    var start = lineStart(pos);
    var column = pos - start;
    var target;
    if (direction < 0) {
        if (start === 0) {
            return 0;
        }
        target = lineStart(start - 1);
    } else {
        var end = lineEnd(pos);
        if (end >= editor.value.length) {
            return editor.value.length;
        }
        target = end + 1;
    }
    return Math.min(target + column, lineEnd(target));
}

// Starts a selection on the word at the caret, or on its line when the caret is not on a word.
function selectRange() {
    var text = editor.value;
    var pos = editor.selectionStart;
    var isWord = /[\w\u00C0-\uFFFF]/;
    var from = pos;
    var to = pos;
    while (from > 0 && isWord.test(text.charAt(from - 1))) {
        from--;
    }
    while (to < text.length && isWord.test(text.charAt(to))) {
        to++;
    }
    if (from === to) {
        from = lineStart(pos);
        to = lineEnd(pos);
    }
    setSelection(from, to);
}

var selection = {
    cancel: function () {
        setSelection(focusPos, focusPos);
    },
    copy: function () {
        clipboard = editor.value.substring(editor.selectionStart, editor.selectionEnd);
        try {
            document.execCommand('copy');
        } catch (e) {
        }
    },
    cut: function () {
        selection.copy();
        replaceSelection('');
    },
    paste: function () {
        replaceSelection(clipboard);
    },
    left: function () {
        setSelection(anchor, focusPos - 1);
    },
    right: function () {
        setSelection(anchor, focusPos + 1);
    },
    up: function () {
        setSelection(anchor, verticalMove(focusPos, -1));
    },
    down: function () {
        setSelection(anchor, verticalMove(focusPos, 1));
    },
    selectAll: function () {
        setSelection(0, editor.value.length);
    },
    selectLine: function () {
        setSelection(lineStart(editor.selectionStart), lineEnd(editor.selectionEnd));
    }
};

document.addEventListener('DOMContentLoaded', function () {
    editor = document.getElementById('editor');
    var match = /[?&]lang=([^&]*)/.exec(window.location.search);
    if (match) {
        language = decodeURIComponent(match[1]);
    }
    document.body.setAttribute('data-lang', language);
    lastState = snapshot();

    editor.addEventListener('input', recordChange);
    // A tap or a key moves the caret; the selection actions start from there.
    var trackCaret = function () {
        anchor = editor.selectionStart;
        focusPos = editor.selectionEnd;
        if (lastState !== null && lastState.value === editor.value) {
            lastState = snapshot();
        }
    };
    editor.addEventListener('keyup', trackCaret);
    editor.addEventListener('mouseup', trackCaret);
    editor.addEventListener('touchend', trackCaret);

    if (window.CodeView) {
        CodeView.onReady();
    }
});
