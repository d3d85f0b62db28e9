/**
 * Point manager of httpClient:HttpClientPointDeviceExt and httpClient:HttpClientPointFolder: the
 * driver point manager, whose new points are string points with an httpClient:HttpClientProxyExt
 * (the proxy ext type the device ext names; it only takes a string point as parent).
 */
define([
  'baja!',
  'baja!control:StringWritable,control:StringPoint,httpClient:HttpClientProxyExt,httpClient:HttpClientPointFolder',
  'jquery',
  'nmodule/driver/rc/wb/mgr/PointMgr',
  'nmodule/driver/rc/wb/mgr/PointMgrModel',
  'nmodule/webEditors/rc/wb/mgr/MgrTypeInfo',
  'nmodule/webEditors/rc/wb/mgr/model/columns/NameMgrColumn',
  'nmodule/webEditors/rc/wb/mgr/model/columns/PropertyMgrColumn'
], function (baja, types, $, PointMgr, PointMgrModel, MgrTypeInfo, NameMgrColumn, PropertyMgrColumn) {
  'use strict';

  var FOLDER_TYPE = 'httpClient:HttpClientPointFolder';

  var HttpClientPointManager = function HttpClientPointManager(params) {
    PointMgr.call(this, $.extend({
      moduleName: 'httpClient', keyName: 'HttpClientPointManager', folderType: FOLDER_TYPE
    }, params));
  };
  HttpClientPointManager.prototype = Object.create(PointMgr.prototype);
  HttpClientPointManager.prototype.constructor = HttpClientPointManager;

  HttpClientPointManager.prototype.makeModel = function (component) {
    return MgrTypeInfo.make([ 'control:StringWritable', 'control:StringPoint' ]).then(function (newTypes) {
      var model = new PointMgrModel({
        component: component,
        folderType: FOLDER_TYPE,
        newTypes: newTypes,
        columns: [ new NameMgrColumn(), new PropertyMgrColumn('out') ]
      });
      model.newInstance = function (typeInfo) {
        return typeInfo.newInstance().then(function (point) {
          point.set({ slot: 'proxyExt', value: baja.$('httpClient:HttpClientProxyExt') });
          return point;
        });
      };
      return model;
    });
  };

  return HttpClientPointManager;
});
