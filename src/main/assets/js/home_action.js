// Actions of the native screen (layout page2), read by AdlerData.getPageActions:
// each object is plain JSON up to its semicolon.
var idObject = {
  "txtName": {"actions": []},
  "btnSave": {"actions": [{"clickAction": "Submit", "storeName": "contacts"}]},
  "btnNext": {"actions": [{"clickAction": "PageNavigate", "page": "serviceListing"}]}
};
var assignObject = {};
var repeatObject = {};
var eventObject = {
  "click": [{"id": "btnSave", "seq": 0}, {"id": "btnNext", "seq": 0}]
};
var formObject = {
  "contacts": [{"id": "txtName"}]
};
