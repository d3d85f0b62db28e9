/**
 * Editor of httpClient:TargetClientList: a check box for each client the findAllClients RPC lists
 * ({ handleOrd: displayName }). The value read is the checked handle ords joined by ";" (the
 * encoding BTargetClientList decodes), the ords already in the list first, in their order.
 */
define([
  'baja!',
  'baja!httpClient:TargetClientList',
  'jquery',
  'nmodule/webEditors/rc/fe/baja/BaseEditor'
], function (baja, types, $, BaseEditor) {
  'use strict';

  var SEPARATOR = ';';

  var ClientSelectionEditor = function ClientSelectionEditor() {
    BaseEditor.apply(this, arguments);
  };
  ClientSelectionEditor.prototype = Object.create(BaseEditor.prototype);
  ClientSelectionEditor.prototype.constructor = ClientSelectionEditor;

  ClientSelectionEditor.prototype.doInitialize = function (dom) {
    var that = this;
    dom.html('<ul class="ClientSelectionEditor"></ul>');
    dom.on('change', 'input', function () { that.setModified(true); });
  };

  ClientSelectionEditor.prototype.doLoad = function (value) {
    var list = this.jq().children('ul'),
      chosen = this.$chosen = value.encodeToString().split(SEPARATOR)
        .map(function (ord) { return ord.trim(); })
        .filter(function (ord) { return ord; });
    return baja.rpc({ typeSpec: 'httpClient:ResponseCookieAuth', method: 'findAllClients', args: [] })
      .then(function (clients) {
        // A client this user may not read, or one since removed, stays as it was.
        chosen.forEach(function (ord) { if (!clients.hasOwnProperty(ord)) { clients[ord] = ord; } });
        list.empty();
        Object.keys(clients)
          .sort(function (a, b) { return clients[a].localeCompare(clients[b]); })
          .forEach(function (ord) {
            var box = $('<input type="checkbox"/>').val(ord).prop('checked', chosen.indexOf(ord) >= 0);
            list.append($('<li/>').append($('<label/>').text(' ' + clients[ord]).prepend(box)));
          });
      });
  };

  ClientSelectionEditor.prototype.doRead = function () {
    var chosen = this.$chosen,
      checked = this.jq().find('input:checked').map(function () { return this.value; }).get(),
      ords = chosen.filter(function (ord) { return checked.indexOf(ord) >= 0; })
        .concat(checked.filter(function (ord) { return chosen.indexOf(ord) < 0; }));
    return baja.$('httpClient:TargetClientList').decodeFromString(ords.join(SEPARATOR));
  };

  ClientSelectionEditor.prototype.doEnabled = function (enabled) {
    this.jq().find('input').prop('disabled', !enabled || this.isReadonly());
  };

  ClientSelectionEditor.prototype.doReadonly = function (readonly) {
    this.jq().find('input').prop('disabled', readonly || !this.isEnabled());
  };

  return ClientSelectionEditor;
});
