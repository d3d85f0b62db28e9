/**
 * Field editor of ResponseCookieAuth.client: a drop-down of the clients the station lists through
 * the findAllClients RPC ({ handleOrd: displayName }); the value read is the chosen handle ord.
 */
define([
  'baja!',
  'jquery',
  'nmodule/webEditors/rc/fe/baja/BaseEditor'
], function (baja, $, BaseEditor) {
  'use strict';

  var HttpClientChooser = function HttpClientChooser() {
    BaseEditor.apply(this, arguments);
  };
  HttpClientChooser.prototype = Object.create(BaseEditor.prototype);
  HttpClientChooser.prototype.constructor = HttpClientChooser;

  HttpClientChooser.prototype.doInitialize = function (dom) {
    var that = this;
    dom.html('<select class="HttpClientChooser"></select>');
    dom.on('change', 'select', function () { that.setModified(true); });
  };

  HttpClientChooser.prototype.doLoad = function (value) {
    var select = this.jq().children('select'), current = String(value || '');
    return baja.rpc({ typeSpec: 'httpClient:ResponseCookieAuth', method: 'findAllClients', args: [] })
      .then(function (clients) {
        select.empty().append($('<option/>').val('').text(''));
        Object.keys(clients)
          .sort(function (a, b) { return clients[a].localeCompare(clients[b]); })
          .forEach(function (ord) { select.append($('<option/>').val(ord).text(clients[ord])); });
        // A client this user may not read, or one since removed, stays as it was.
        if (current && !clients.hasOwnProperty(current)) {
          select.append($('<option/>').val(current).text(current));
        }
        select.val(current);
      });
  };

  HttpClientChooser.prototype.doRead = function () {
    return this.jq().children('select').val() || '';
  };

  HttpClientChooser.prototype.doEnabled = function (enabled) {
    this.jq().children('select').prop('disabled', !enabled || this.isReadonly());
  };

  HttpClientChooser.prototype.doReadonly = function (readonly) {
    this.jq().children('select').prop('disabled', readonly || !this.isEnabled());
  };

  return HttpClientChooser;
});
