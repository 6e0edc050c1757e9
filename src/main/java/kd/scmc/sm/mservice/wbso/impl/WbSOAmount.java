/*
 * Routes each sales-order amount write-back parameter to one of five write-back services. The
 * route is picked by the parameter's settle relation, business type, confirm flag and main bill
 * entity and id, and is recorded as a scene string on the parameter. When trading-tax tracing is
 * configured, tax records are first loaded into the inherited taxRecordMap, keyed by entry id.
 * Parameters are regrouped per bill head and classified, and each non-empty group is regrouped per
 * entry and passed to its service. The same bill objects are handed on and returned.
 */
package kd.scmc.sm.mservice.wbso.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;
import kd.scmc.sm.mservice.wbso.WbSoService;
import kd.scmc.sm.mservice.wbso.WriteBackFlowService;
import kd.scmc.sm.mservice.wbso.pojo.WbSoParam;

public class WbSOAmount extends WbSoService {

	@Override
	protected String getSelectFields() {
		// Header totals, receipt plan entry amounts and the entry settle org are loaded for each
		// bill and joined into one comma-separated selector string.
		List<String> selectors = Arrays.asList("id", "billno", "customer", "totalallamount", "prereceiptamount",
				"receiptamount", "billentry.id", "billentry.seq", "recplanentry.r_recamount",
				"recplanentry.r_remainamount", "recplanentry.r_unremainamount", "billentry.entrysettleorg");
		return String.join(",", selectors);
	}

	@Override
	protected List<String> checkParam(List<WbSoParam> list) {
		// Uses the base class's default check unchanged.
		return defaultParamCheck(list);
	}

	@Override
	protected DynamicObject[] genWbBill(Map<Long, List<WbSoParam>> map, final DynamicObject[] beforeBills,
			final WriteBackFlowService writeBackFlowService) {
		// Missing bills or parameters give null instead of an array, so nothing is classified or
		// written back.
		if (beforeBills == null || map == null) {
			return null;
		}
		// Tax records are fetched only when tracing between sm_salorder and msbd_tradingtaxrecord
		// is configured; otherwise taxRecordMap is left as it is.
		if(RefConfigHelper.isExistTracingBillNote("sm_salorder", "msbd_tradingtaxrecord")){
			// A set sized to the bill count, so a repeated primary key is queried once.
			Set<Object> billIdObjs = new HashSet<>(beforeBills.length);
			for (DynamicObject bill : beforeBills) {
				billIdObjs.add(bill.getPkValue());
			}
			
			DynamicObject[] taxRecords = TradingTaxServiceHelper.getTradingTaxRecords("sm_salorder", billIdObjs, null, "msbd_tradingtaxrecord");
			if(taxRecords != null && taxRecords.length > 0) {
				for (DynamicObject taxRecord : taxRecords) {
					// Keyed by the business entry id; a second record for the same entry
					// overwrites the first.
					Long entryId = taxRecord.getLong("bizbillentryid");
					this.taxRecordMap.put(entryId, new TaxRecordWrapper(taxRecord));
				}
			}
		}
		// Flattens every list in the incoming map, whatever its key, so the parameters can be
		// regrouped by bill head below.
		List<WbSoParam> params = new ArrayList<>(map.size());
		map.forEach((k,v) -> params.addAll(v));
		Map<Long, List<WbSoParam>> ParamBillIdMap = getEntityMap(params,"HEAD");
		// One parameter list and one bill set per target service; the sets ensure that a bill
		// matched by several parameters is passed to a service only once.
		List<WbSoParam> WbSOPreRecHead_ParamList = new ArrayList<>(8);
		Set<DynamicObject> WbSOPreRecHead_BillList= new HashSet<>(8);
		List<WbSoParam> WbSORecHead_ParamList = new ArrayList<>(8);
		Set<DynamicObject> WbSORecHead_BillList= new HashSet<>(8);
		List<WbSoParam> WbSOPreRec_ParamList = new ArrayList<>(8);
		Set<DynamicObject> WbSOPreRec_BillList= new HashSet<>(8);
		List<WbSoParam> WbSORecPlanAct_ParamList = new ArrayList<>(8);
		Set<DynamicObject> WbSORecPlanAct_BillList= new HashSet<>(8);
		List<WbSoParam> WbSOPreRecAct_ParamList = new ArrayList<>(8);
		Set<DynamicObject> WbSOPreRecAct_BillList= new HashSet<>(8);
		
		for (final DynamicObject bill : beforeBills) {
			// Bills with no parameters in the head grouping are skipped.
			List<WbSoParam> list = ParamBillIdMap.get(bill.getPkValue());
			if(list != null) {
				for(WbSoParam param : list) {
			/**
			 * 差别化处理抬头层
			 */
			
			if("recsettle".equals(param.getSettleRelation()) //sm_salorder
					&&"101".equals(param.getBizType())
					&&"conm_salcontract".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				// Only the first matching branch applies. A parameter matching no branch gets no
				// scene, joins no list and is not written back; an example is recsettle with a
				// non-101 type, confirmed, whose receipt main entity is neither conm_salcontract
				// nor ar_finarbill.
				param.setScene("recsettleConm");
				//WbSOPreRecHead
				WbSOPreRecHead_ParamList.add(param);
				WbSOPreRecHead_BillList.add(bill);
			}else if(("recsettle".equals(param.getSettleRelation()))
					&&"101".equals(param.getBizType())
					&&isNull(param.getRecMainBillID())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				// Differs from the branch above only in requiring an empty receipt main bill id,
				// so the two never both match.
				param.setScene("recsettlePre");
				//WbSOPreRecHead
				WbSOPreRecHead_ParamList.add(param);
				WbSOPreRecHead_BillList.add(bill);
			}else if(("arpaysettle".equals(param.getSettleRelation()))
					&&"204".equals(param.getBizType())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				param.setScene("arpaysettlePre");
				//WbSOPreRecHead
				WbSOPreRecHead_ParamList.add(param);
				WbSOPreRecHead_BillList.add(bill);
			}else if(("recsettle".equals(param.getSettleRelation()))
					&&!"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					&&!param.getConfirmLogo()
					) {
				// Unconfirmed non-101 recsettle goes to the head-level receipt service, whatever
				// the receipt main bill is.
				param.setScene("recsettleNonPre");
				//WbSORecHead
				WbSORecHead_ParamList.add(param);
				WbSORecHead_BillList.add(bill);
			}else if(("recsettle".equals(param.getSettleRelation()))
					&&!"101".equals(param.getBizType())
					&&"conm_salcontract".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&param.getConfirmLogo()
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				param.setScene("recsettleClaimConm");
				//WbSORecHead
				WbSORecHead_ParamList.add(param);
				WbSORecHead_BillList.add(bill);
			}else if(("recsettle".equals(param.getSettleRelation()))
					&&!"101".equals(param.getBizType())
					&&"ar_finarbill".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&param.getConfirmLogo()
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				param.setScene("recsettleClaimAr");
				//WbSORecHead
				WbSORecHead_ParamList.add(param);
				WbSORecHead_BillList.add(bill);
			}else if(("arpaysettle".equals(param.getSettleRelation()))
					&&!"204".equals(param.getBizType())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				param.setScene("arpaysettleNonPre");
				//WbSORecHead
				WbSORecHead_ParamList.add(param);
				WbSORecHead_BillList.add(bill);
			}else if(("aparsettle".equals(param.getSettleRelation())
					|| "arapsettle".equals(param.getSettleRelation())
					|| "artransfer".equals(param.getSettleRelation())
					|| "arliqsettle".equals(param.getSettleRelation())
					|| "liqsettle".equals(param.getSettleRelation())
					|| "baddebtloss".equals(param.getSettleRelation())
					)
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					) {
				// For these six relations the relation name itself becomes the scene.
				param.setScene(param.getSettleRelation());
				//WbSORecHead
				WbSORecHead_ParamList.add(param);
				WbSORecHead_BillList.add(bill);
			/**
			 * 差别化处理单据层
			 */
			}else if(("recpaysettle".equals(param.getSettleRelation()))
					&&"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					) {
				// From here on, most branches key on the receipt main bill being the sales order
				// (recself uses the AR main bill), and matches go to the bill-level services.
				param.setScene("recpaysettlePre");
				//WbSOPreRec
				WbSOPreRec_ParamList.add(param);
				WbSOPreRec_BillList.add(bill);
			}else if("recself".equals(param.getSettleRelation()) //sm_salOrder
					&&"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					&&isNull(param.getRecMainBillID())
					) {
				param.setScene("recselfPre");
				//WbSOPreRec
				WbSOPreRec_ParamList.add(param);
				WbSOPreRec_BillList.add(bill);
			}else if(("recclearing".equals(param.getSettleRelation()))
					&&"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					) {
				param.setScene("recclearingPre");
				//WbSOPreRec
				WbSOPreRec_ParamList.add(param);
				WbSOPreRec_BillList.add(bill);
			}else if(("recpaysettle".equals(param.getSettleRelation()))
					&&!"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&param.getConfirmLogo()
					) {
				param.setScene("recpaysettleClaimOrder");
				//WbSORecPlanAct
				WbSORecPlanAct_ParamList.add(param);
				WbSORecPlanAct_BillList.add(bill);
			}else if(("recself".equals(param.getSettleRelation()))
					&&!"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getArMainBillEntity())
					&&!isNull(param.getArMainBillID())
					&&isNull(param.getRecMainBillID())
					&&param.getConfirmLogo()
					) {
				param.setScene("recselfClaimOrder");
				//WbSORecPlanAct
				WbSORecPlanAct_ParamList.add(param);
				WbSORecPlanAct_BillList.add(bill);
			}else if(("recclearing".equals(param.getSettleRelation()))
					&&!"101".equals(param.getBizType())
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&param.getConfirmLogo()
					) {
				param.setScene("recclearingNonPre");
				//WbSORecPlanAct
				WbSORecPlanAct_ParamList.add(param);
				WbSORecPlanAct_BillList.add(bill);
			}else if("101".equals(param.getBizType())
					&&param.getConfirmLogo()
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&StringUtils.isEmpty(param.getSettleRelation())
					) {
				// With an empty settle relation, three cases are told apart: type 101 confirmed
				// goes to WbSOPreRec, 101 unconfirmed goes to WbSOPreRecAct, and non-101 confirmed
				// goes to wbSORecPlanAct; non-101 unconfirmed matches nothing.
				param.setScene("preClaimConfirm");
				//WbSOPreRec
				WbSOPreRec_ParamList.add(param);
				WbSOPreRec_BillList.add(bill);
			}else if("101".equals(param.getBizType())
					&&!param.getConfirmLogo()
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&StringUtils.isEmpty(param.getSettleRelation())
					) {
				param.setScene("preOrderConfirm");
				//WbSOPreRecAct
				WbSOPreRecAct_ParamList.add(param);
				WbSOPreRecAct_BillList.add(bill);
			}else if(!"101".equals(param.getBizType())
					&&param.getConfirmLogo()
					&&"sm_salorder".equals(param.getRecMainBillEntity())
					&&!isNull(param.getRecMainBillID())
					&&StringUtils.isEmpty(param.getSettleRelation())
					) {
				param.setScene("nonPreClaim");
				//WbSORecPlanAct
				WbSORecPlanAct_ParamList.add(param);
				WbSORecPlanAct_BillList.add(bill);
			}
				}
			}
		}
		/**
		 * 单据层、抬头层走各自生成的逻辑
		 */
		if(WbSOPreRecHead_ParamList.size()>0) {
			// Services run in this fixed order. A bill in several groups is the same object each
			// time, so a later service sees whatever an earlier one changed on it.
			WbSOPreRecHead service = new WbSOPreRecHead();
			// Reuses the parameter variable to hold each group's parameters regrouped by entry id.
			map = service.getEntityMap(WbSOPreRecHead_ParamList,"ENTRY");
			service.genWbBill(map, WbSOPreRecHead_BillList.toArray(new DynamicObject[0]), writeBackFlowService);
		}
		if(WbSORecHead_ParamList.size()>0) {
			WbSORecHead service = new WbSORecHead();
			map = service.getEntityMap(WbSORecHead_ParamList,"ENTRY");
			service.genWbBill(map, WbSORecHead_BillList.toArray(new DynamicObject[0]), writeBackFlowService);
		}
		if(WbSOPreRec_ParamList.size()>0) {
			WbSOPreRec service = new WbSOPreRec();
			// Only this service receives the loaded tax records, and updateTax runs on its
			// parameters after its write-back.
			service.setTaxRecordMap(this.taxRecordMap);
			map = service.getEntityMap(WbSOPreRec_ParamList,"ENTRY");
			service.genWbBill(map, WbSOPreRec_BillList.toArray(new DynamicObject[0]), writeBackFlowService);
			service.updateTax(WbSOPreRec_ParamList);
		}
		if(WbSORecPlanAct_ParamList.size()>0) {
			wbSORecPlanAct service = new wbSORecPlanAct();
			map = service.getEntityMap(WbSORecPlanAct_ParamList,"ENTRY");
			service.genWbBill(map, WbSORecPlanAct_BillList.toArray(new DynamicObject[0]), writeBackFlowService);
		}
		if(WbSOPreRecAct_ParamList.size()>0) {
			WbSOPreRecAct service = new WbSOPreRecAct();
			map = service.getEntityMap(WbSOPreRecAct_ParamList,"ENTRY");
			service.genWbBill(map, WbSOPreRecAct_BillList.toArray(new DynamicObject[0]), writeBackFlowService);
		}
		// The input array is returned; any changes made by the services are on these same objects.
		return beforeBills;
	}

	@Override
	protected boolean needUpdateTax(WbSoParam param) {
		// The preClaimConfirm scene always asks for a tax update; every other scene defers to the
		// base rule.
		if("preClaimConfirm".equals(param.getScene())) {
			return true;
		}else {
			return super.needUpdateTax(param);
		}
	}
}
