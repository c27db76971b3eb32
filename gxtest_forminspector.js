// GXtest form inspector: finds the controls of a GeneXus web form by their GeneXus names.
// Run once in the page; it defines the functions that the scripts of ControlNameHelper call.
(function (w) {
	function escape(text) {
		return text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
	}

	// A control's id is its name upper-cased, a variable's (&Name) has the v prefix, a grid is <NAME>ContainerTbl.
	// Inside a web component the component's W0000-like prefix goes first; in a grid row the suffix _000N goes last.
	function idPattern(name, isTable) {
		var upper = escape(name.toUpperCase()), ids;
		if (isTable)
			ids = upper + 'CONTAINERTBL';
		else if (upper.charAt(0) === '&')
			ids = 'V' + upper.substring(1);
		else
			ids = '(?:V?' + upper + '|' + upper + 'CONTAINERTBL)';
		return new RegExp('^(?:W\\d{4})*' + ids + '(?:_\\d{4})?$');
	}

	function value(el) {
		return /^(INPUT|SELECT|TEXTAREA)$/.test(el.tagName) ? el.value : el.innerText;
	}

	function rows(el) {
		if (el.tagName !== 'TABLE')
			return el.children.length;
		var count = 0;
		for (var i = 0; i < el.rows.length; i++)
			if (el.rows[i].cells.length && el.rows[i].cells[0].tagName === 'TD')
				count++;
		return count;
	}

	function find(name, webComponent, isTable) {
		var found = [];
		var scope = webComponent ? document.getElementById(webComponent.toUpperCase()) : document;
		if (!scope)
			return found;
		var pattern = idPattern(name, isTable);
		var elements = scope.querySelectorAll('[id]');
		for (var i = 0; i < elements.length; i++) {
			var el = elements[i];
			// the options of a radio group share the group's name
			if (pattern.test(el.id.toUpperCase()) || (el.type === 'radio' && pattern.test(el.name.toUpperCase())))
				found.push({id: el.id, value: value(el), rows: rows(el), enabled: !el.disabled});
		}
		return found;
	}

	w.gxtestFindControls = function (name, webComponent) {
		return find(name, webComponent, false);
	};

	w.gxtestFindTables = function (name, webComponent) {
		return find(name, webComponent, true);
	};

	// the messages shown in the page's error viewers
	w.gxtestGetMessages = function () {
		var messages = [];
		var viewers = document.querySelectorAll('[id$="gxErrorViewer"], [id$="GXERRORVIEWER"]');
		for (var i = 0; i < viewers.length; i++) {
			var items = viewers[i].children.length ? viewers[i].children : [viewers[i]];
			for (var j = 0; j < items.length; j++) {
				var text = items[j].innerText.trim();
				if (text && items[j].getClientRects().length)
					messages.push(text);
			}
		}
		return messages;
	};
})(window);
