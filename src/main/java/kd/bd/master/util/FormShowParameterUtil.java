/*
 * Factory helpers that build show parameters telling the form framework how to open a base-data
 * form, a bill, a list, a lookup list or a dynamic form. Each call creates a fresh parameter
 * object, sets its form id and open-style show type, and adds the optional caption, custom
 * parameters and close callback it is given. No state is shared between calls.
 */
package kd.bd.master.util;

import java.util.Map;

import kd.bd.master.inf.SelectParams;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkDeprecated;

public class FormShowParameterUtil {

	/**
	 * Sets the entity as form id and applies the title flag and show type.
	 */
	@SdkDeprecated
	public static BaseShowParameter getShowParamter( String entity, boolean showTitle, ShowType modal ) {
		BaseShowParameter fsp = new BaseShowParameter();
		fsp.setFormId( entity );
		fsp.setShowTitle( showTitle );
		fsp.getOpenStyle().setShowType( modal );
		return fsp;
	}
	
	/**
	 * Opens the bill record identified by pk in the given operation status, with the given
	 * caption.
	 */
	@SdkDeprecated
	public static BillShowParameter createFormShowParameter( String entityId, Object pk, String caption, ShowType type, OperationStatus operationStatus ) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId( entityId );
		formShowParameter.getOpenStyle().setShowType( type );
		formShowParameter.setCaption( caption );
		formShowParameter.setPkId(pk);
		formShowParameter.setStatus(operationStatus);
		return formShowParameter;
	}

	/**
	 * The list is for billFormId but is rendered with the formId layout inside the container named
	 * by targetKey.
	 */
	public static ListShowParameter getListShowParameter( String billFormId, String formId, ShowType type, String targetKey ) {
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(billFormId);
		lsp.setFormId( formId );
		lsp.getOpenStyle().setShowType( type );
		lsp.getOpenStyle().setTargetKey( targetKey );
		return lsp;
	}
	
	/**
	 * Builds a lookup list limited to single selection, with a fixed 960 by 580 pixel inline size,
	 * no title and the permission flag on.
	 */
	public static ListShowParameter getListShowParameterCcb( String billFormId, String formId, ShowType type, String targetKey, CloseCallBack closeCallBack ) {
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(billFormId);
		lsp.setFormId( formId );
		lsp.setLookUp(true);
		StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
		lsp.getOpenStyle().setInlineStyleCss(css);
		lsp.getOpenStyle().setShowType( type );
		lsp.getOpenStyle().setTargetKey( targetKey );
		// A null callback leaves the parameter without a close callback.
		if (closeCallBack != null) {
			lsp.setCloseCallBack( closeCallBack );
		}
		lsp.setMultiSelect(false);
		lsp.setShowTitle(false);
		lsp.setHasRight(true);
		lsp.setF7Style(0);
		return lsp;
	}
	
	
	/**
	 * Parameters and callback are optional; when null, they are simply not set.
	 */
	public static FormShowParameter getDynamicForm( String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, String caption ) {
	    FormShowParameter fsp = new FormShowParameter();
	    fsp.getOpenStyle().setShowType(showType);
	    fsp.setFormId(formId);
	    fsp.setCaption(caption);  
	    if( params != null )fsp.setCustomParams(params);
	    if( closeCallBack != null )fsp.setCloseCallBack(closeCallBack);
	    return fsp;
	}
    
    /**
     * Same as getDynamicForm except that it hides the title and sets no caption.
     */
    public static FormShowParameter getOperResultForm( String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType ) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType( showType );
        fsp.setFormId( formId );
        fsp.setShowTitle( false );
        if ( params != null ) fsp.setCustomParams(params);
        if ( closeCallBack != null ) fsp.setCloseCallBack(closeCallBack);
        return fsp;
    }

    /**
     * 准备选择列组页面的弹出参数
     * @param formId       弹出页面唯一标识
     * @param showType     弹出样式
     * @param params       参数列表
     * @param callBack     弹出后关闭事件
     * @return a FormShowParameter
     */
    public static FormShowParameter readyColsTreePage(String formId, ShowType showType, SelectParams params, CloseCallBack callBack){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // params must not be null because toMap is called on it. Its map is added to the existing
        // custom parameters, and the callback is set even when null.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(showType);
        return showParameter;
    }

}
