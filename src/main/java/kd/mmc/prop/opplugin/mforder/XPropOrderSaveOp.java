/*
 * When a change bill is saved, this builds its change-log records. Rows marked "B" (modify) that
 * have only one of the source entry id and entry seq get the other filled in from the source
 * order. The source entry ids of all bills are then gathered, so the manufacturing bills and
 * product-org book dates are queried once for the whole batch. Each entry then gets one log record
 * with change status "A". The "A" logs that already exist for those bills are deleted and the new
 * ones saved, all inside the operation transaction. Bills in status "C" are skipped throughout.
 */
package kd.mmc.prop.opplugin.mforder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.utils.XMftOrderChangeLogUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class XPropOrderSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// XPropOrderSaveValidator checks that modify rows carry a source entry id or seq and that
		// they match the source order, before this plugin writes any logs.
		e.addValidator(new XPropOrderSaveValidator());
		e.addValidator(new XPropOrderSaveAndSubmitOnAddVaOp());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 获取变更明细数据到变更日志
		super.beginOperationTransaction(e);
		String operateKey = e.getOperationKey();
		// Only the "save" key builds logs; any other operation key passes through with just the
		// base behaviour.
		if (StringUtils.equals(operateKey, "save")) {
			List<Long> xMtfOrderIds = new ArrayList<>(10);
			DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
			List<DynamicObject> xMftOrderChangeLogList = new ArrayList<>(xMftOrderChangeBills.length);
			// One map is passed to every makeUpXMftorderChangeLog call, so its state is shared
			// across all bills in the batch and is not reset per bill.
			Map<String, Integer> addSeqMap = new HashMap<>(16);

			// This map is replaced by the "productOrgAndBookDateMap" result of makeupOrgDates when
			// there are source entry ids; otherwise it stays an empty map.
			Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(1);

			Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
			boolean bookDateEqualsBizDate = false;

			// A set is used so a source entry referenced by several change rows is queried only
			// once.
			Set<Long> mftorderEntryIds = new HashSet<>(16);
			for (int i = 0; i < xMftOrderChangeBills.length; i++) {
				DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
				if (checkDataExecued(mtforderChangeBill)) {
					continue;
				}
				// This runs before the ids are collected, so a modify row that only had a seq gets
				// its srcbillentryid filled first and is included in the batch query.
				this.updateMtfOrderChangeEntryIdAndSeq(mtforderChangeBill);
				if (null != mtforderChangeBill) {
					DynamicObjectCollection entryCol = mtforderChangeBill
							.getDynamicObjectCollection("treeentryentity");
					for (DynamicObject entry : entryCol) {
						if (null != entry) {
							long mftorderEntryId = entry.getLong("srcbillentryid");
							mftorderEntryIds.add(mftorderEntryId);
						}
					}

				}
			}
			DynamicObject[] manuBills = null;
			// With no source entry ids, nothing is queried and manuBills stays null for the later
			// book-date checks.
			if (!mftorderEntryIds.isEmpty()) {
				manuBills = OrderCommonService.queryManuBills(mftorderEntryIds, "prop_mftorder");
				if (!bookDateEqualsBizDate) {
					Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds,
							manuBills);
					productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
				}
			}

			for (int i = 0; i < xMftOrderChangeBills.length; i++) {
				DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
				Long xMtfOrderId = (Long) mtforderChangeBill.getPkValue();
				// The same status-"C" skip as the first loop, so those bills get neither new logs
				// nor deletion of their old ones.
				if (checkDataExecued(mtforderChangeBill)) {
					continue;
				}
				xMtfOrderIds.add(xMtfOrderId);
				DynamicObjectCollection entryCol = mtforderChangeBill
						.getDynamicObjectCollection("treeentryentity");
				for (int j = 0; j < entryCol.size(); j++) {
					DynamicObject mtfOrderChangeEntry = entryCol.get(j);
					Date bookDate = null;
					DynamicObject matchEntry = OrderCommonService.matchEntryInfo(mtfOrderChangeEntry, entryCol);
					if (bookDateEqualsBizDate) {
						if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills,
								"prop_mftorder")) {
							bookDate = mtforderChangeBill.getDate("billdate");
						}
					} else {
						// A book date is set only when isXbillFillBeginBookDate accepts the
						// matched entry. Otherwise null is passed, and the log is still written.
						if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills,
								"prop_mftorder")) {
							Date xbillDate = mtforderChangeBill.getDate("billdate");
							// The candidate date is the bill's billdate, compared against the
							// product-org book dates gathered for the whole batch.
							bookDate = OrderBookDateService.queryBookDateWithCompare(mtforderChangeBill,
									matchEntry, productOrgAndBookDateMap, maxInvOrgAndBookDateMap, xbillDate, null,
									false, null, false);
						}
					}

					xMftOrderChangeLogList.add(XMftOrderChangeLogUtils
							.makeUpXMftorderChangeLog("A", mtforderChangeBill,
									mtfOrderChangeEntry, addSeqMap, bookDate));
				}
			}
			// The bills' existing "A" logs are deleted before the save, so re-saving a bill
			// replaces its logs instead of duplicating them.
			if (!xMtfOrderIds.isEmpty()) {

				// 在一个事务里，先删除
				deleteXMftOrderChangeLogByXMtfOrderIds(xMtfOrderIds);
			}
			// 存储
			saveXMftOrderChangeLog(xMftOrderChangeLogList);
		}
	}

	/**
	 * Only rows with change type "B" are touched; other rows keep their source fields as entered.
	 */
	private void updateMtfOrderChangeEntryIdAndSeq(DynamicObject mtforderChangeBill) {
		DynamicObjectCollection entryCols = mtforderChangeBill
				.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject entryCol : entryCols) {
			String changeType = entryCol.getString("changetype");
			if (StringUtils.equals("B", changeType)) {
				this.changeBillForChange(mtforderChangeBill, entryCol);
			}
		}
	}

	/**
	 * Fills whichever of srcbillentryid and srcbillentryseq is blank from the other. Nothing
	 * happens when both are set or both are blank. Example: seq "3" with a blank id loads the
	 * source order by billno and entry seq 3, then copies the id of the entry whose seq is "3".
	 * Only entry seq and id are loaded.
	 */
	private void changeBillForChange(DynamicObject mtforderChangeBill,
			DynamicObject xMftOrderEntry) {
		String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
		String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
		if (StringUtils.isBlank(srcbillentryseq) && StringUtils.isNotBlank(srcbillentryid)) {
			String srcbillno = xMftOrderEntry.getString("srcbillno");
			QFilter filter = new QFilter("billno", "=", srcbillno);
			filter.and(
					new QFilter("treeentryentity.id", "=", Long.valueOf(srcbillentryid)));
			DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("prop_mftorder",
					"treeentryentity.seq,treeentryentity.id",
					new QFilter[] { filter });
			DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection) srcbill
					.get("treeentryentity");
			// The id is matched again rather than taking the first entry, so the result does not
			// depend on which entries the load returns.
			for (DynamicObject entry : srcBillEntrys) {
				String entryid = entry.getString("id");
				if (StringUtils.equals(srcbillentryid, entryid)) {
					xMftOrderEntry.set("srcbillentryseq",
							entry.getString("seq"));
					return;
				}
			}
		} else if (StringUtils.isBlank(srcbillentryid) && StringUtils.isNotBlank(srcbillentryseq)) {
			String srcbillno = xMftOrderEntry.getString("srcbillno");
			QFilter filter = new QFilter("billno", "=", srcbillno);
			filter.and(
					new QFilter("treeentryentity.seq", "=", Long.valueOf(srcbillentryseq)));
			DynamicObject srcbill = BusinessDataServiceHelper.loadSingle("prop_mftorder",
					"treeentryentity.seq,treeentryentity.id",
					new QFilter[] { filter });
			DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection) srcbill
					.get("treeentryentity");
			for (DynamicObject entry : srcBillEntrys) {
				String entrySeq = entry.getString("seq");
				if (StringUtils.equals(srcbillentryseq, entrySeq)) {
					xMftOrderEntry.set("srcbillentryid",
							entry.getString("id"));
					return;
				}
			}
		}
	}

	/**
	 * 根据变更单id，删除与之相关的新增状态的流程工单变更日志数据
	 *
	 * @param xMtfOrderIds
	 */
	private void deleteXMftOrderChangeLogByXMtfOrderIds(List<Long> xMtfOrderIds) {

		QFilter mftOrderLogFilter = new QFilter("xbillid", "in", xMtfOrderIds);
		// Only logs in change status "A" are removed; logs in other statuses for the same bills
		// are kept.
		mftOrderLogFilter.and(new QFilter("changestatus", "=", "A"));

		// 删除流程工单变更日志
		DeleteServiceHelper.delete("prop_xmftorderlog", mftOrderLogFilter.toArray());
	}

	/**
	 * 保存流程工单变更日志
	 *
	 * @param xMftOrderChangeLogList
	 */
	private void saveXMftOrderChangeLog(List<DynamicObject> xMftOrderChangeLogList) {
		// 保存变更日志
		int size = xMftOrderChangeLogList.size();
		// With an empty list, the save call is skipped.
		if (size > 0) {
			DynamicObject[] param = new DynamicObject[size];
			for (int i = 0; i < param.length; i++) {
				param[i] = xMftOrderChangeLogList.get(i);
			}
			SaveServiceHelper.save(param);
		}

	}

	/**
	 * 判断单据是否已经执行过变更操作（单据状态为C）
	 */
	private boolean checkDataExecued(DynamicObject mtforderChangeBill) {
		return mtforderChangeBill.getString("billstatus")
				.equals("C");
	}
}
