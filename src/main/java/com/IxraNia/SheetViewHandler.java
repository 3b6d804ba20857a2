/*
 * Builds and drives the spreadsheet view. layoutViews puts a SheetTabBar and a PageScrollHandler
 * into a DocumentScrollLayout, both built on one ParseContext through which the book is opened,
 * searched, edited and rendered. openBook and openXls load the file into that ParseContext and
 * hand the tab bar a preview when the result is not an error. handleAction maps numeric codes to
 * ParseContext calls or reply Bundle entries and reports outward through host.sendAction. destroy
 * tears the views and ParseContext down in turn.
 */
package com.IxraNia;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviza.reader.BookReader;
import com.quaviza.reader.xls.XlsBookReader;
import com.quaviza.result.ResultCode;
import com.quaviza.result.ResultException;
import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.sheet.ui.widget.SheetTabBar;
import com.quaviza.sheet.view.FindMode;
import com.quaviza.sheet.view.FontRecord;
import com.quaviza.sheet.view.ParseContext;
import com.quaviza.sheet.view.task.CellInfo;
import com.quaviza.sheet.view.task.ModifyTask;
import com.quaviza.sheet.view.task.TaskType;
import com.quaviza.layout2.DocumentScrollLayout;

import java.io.File;

public final class SheetViewHandler extends ReaderHandler {
	private PageScrollHandler sheetSelector = null;
	private SheetTabBar sheetView = null;
	private BaseReader host = null;
	private ParseContext controller = null;
	private int currentIndex = -1;
	
	/**
	 * Package-visible so ConversionController and ConversionRunnable can hand it to the listener.
	 */
	DocumentScrollLayout documentView = null;
	private BookReader bookReader = null;
	
	public SheetViewHandler(BaseReader host){
		this.host = host;
	}
	
	@Override
	public final void attachTo(FrameLayout parent) {
		// The layout is refreshed before the container is added, so it has current sizes when
		// attached.
		layoutViews();
		if(documentView != null) {
			parent.addView(documentView);
		}
	}
	
	public final void layoutViews(){
		// Each view and the ParseContext are created only on the first call; later calls reuse
		// them and only reapply sizes.
		if (documentView == null)
        {
			documentView = 
				new DocumentScrollLayout(host.getActivity());
        }
		if (controller == null) {
			controller = new ParseContext(host);
		}
		
		// the sheet tab bar has a fixed height.
		final float density = host.getDensity();
		// Rounds to whole pixels: density 1.5 gives 72.5, which truncates to 72. The static field
		// is read by the sizing code below.
		SheetTabBar.tabBarHeight = (int)(48 * density + 0.5f);
		
		if (sheetView == null) {
			sheetView = new SheetTabBar(host.getActivity(), controller);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, Math
							.round(SheetTabBar.tabBarHeight), Gravity.CENTER_HORIZONTAL);
			sheetView.setLayoutParams(flp);
		} else {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) sheetView
					.getLayoutParams();
			flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
			flp.height = Math.round(SheetTabBar.tabBarHeight);
			sheetView.setLayoutParams(flp);
		}
		
		if (sheetSelector == null) {
			sheetSelector = new PageScrollHandler(host.getActivity(),
					controller, density);
			// The ParseContext is given the page view here, and the same ParseContext is passed to
			// the tab bar, so both work on one state.
			controller.setPageView(sheetSelector);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
			sheetSelector.setLayoutParams(flp);
		} else {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) sheetSelector.getLayoutParams();
			flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
			flp.height = FrameLayout.LayoutParams.MATCH_PARENT;
			// When reused, the page view also gets a bottom margin of the tab bar height, so it
			// ends above the tab bar.
			flp.bottomMargin = Math.round(SheetTabBar.tabBarHeight);
			sheetSelector.setLayoutParams(flp);
		}
		
		// For a host height of 1920 and a tab bar of 96, the page view gets 1824.
		sheetSelector.setViewSize(host.getWidth(), 
				host.getHeight() - Math.round(SheetTabBar.tabBarHeight));
		sheetView.setViewSize(host.getWidth(), 
				Math.round(SheetTabBar.tabBarHeight));
		
		sheetView.density = density;
		
		documentView.addView(sheetView);
		documentView.addView(sheetSelector);
        
        // The tab bar sends sheet selections to the page view.
        sheetView.setSheetSelectInterface(sheetSelector);
	}
	
	@Override
	public final void openBook(int fileType) {
		ResultCode ret = ResultCode.FATAL;
		try {
			final File srcfile = new File(host.getFilePath());
			// A missing or zero-length file is reported as FILE_NOT_FOUND through action 19 before
			// the ParseContext is touched.
			if (!srcfile.exists() || srcfile.length() <= 0l) {
				host.sendAction(19, null, ResultCode.FILE_NOT_FOUND);
				return;
			}
			
			// prepareOpen runs under the host lock, so it cannot overlap other blocks synchronized
			// on the host.
			synchronized (host) {
				controller.prepareOpen();
			}
			
			boolean ok = controller.initForType(fileType);
			if (!ok) {
				host.sendAction(19, null, ResultCode.FAILED);
				return;
			}
			// Type 1 uses openXlsx and type 2 opens with the host password; any other value, -1
			// included, uses plain openBook.
			if(1 == fileType) {
				controller.getBook().openXlsx(host.getFilePath());
			}else if(2 == fileType){
				controller.getBook().openWithPassword(host.getFilePath(), host.getPassword());
			}else{
				controller.getBook().openBook(host.getFilePath());
			}
			
			ret = controller.getResult();
			
		} catch (ResultException e) {
			e.printStackTrace();
			ret = e.code;
		}catch(Throwable t){
			t.printStackTrace();
			ret = ResultCode.FATAL;
			host.reportError(ret, "openbook fatal err", t);
		}
		
		
		// Any code other than OK is sent as action 19, not only error codes.
		if (ret != ResultCode.OK) {
			host.sendAction(19, null, ret);
		}
		
		// The preview is set for every non-error code, so a non-OK code that is not an error both
		// sends action 19 and sets the preview.
		if (!ret.isError()) {
			sheetView.setPreview(controller.getRenderer()
					.getPreview());
		}
		
	}
	
	/**
	 * Unlike openBook, returns the code to the caller and sends no action 19. A false from open
	 * returns FAILED at once, skipping the preview.
	 */
	public final ResultCode openXls() {
		ResultCode ret = ResultCode.FATAL;
		try {
			BookReader reader = new XlsBookReader(controller);
			if (!reader.open(host.getFilePath(), host.getPassword()))
				return ResultCode.FAILED;
			reader.parse();
			String readPwd = reader.getReadPassword();
			// A null or empty read password leaves the book unchanged.
			if(null != readPwd && !readPwd.isEmpty()) {
				controller.getBook().applyPassword(readPwd);
			}
			
			ret = controller.getResult();
			
		} catch (ResultException e) {
			e.printStackTrace();
			ret = e.code;
			// Here a ResultException is also reported to the host, unlike in openBook.
			host.reportError(ret, "openXLS failed", e);
		}catch(Throwable t){
			t.printStackTrace();
			ret = ResultCode.FATAL;
			host.reportError(ret, "openXLS failed", t);
		}
		if (!ret.isError()) {
			sheetView.setPreview(controller.getRenderer()
					.getPreview());
		}
		return ret;
	}
	
	/**
	 * Built once per handler and handed to the in-place editor each time showCellInfo starts
	 * editing.
	 */
	private final android.widget.TextView.OnEditorActionListener editorActionListener = new SheetEditorActionListener(this);
	
	@Override
	public final void handleAction(int action, Object from, Object to) {
		
		switch (action) {
		case 33:
			host.sendAction(21, null, null);
			break;
		
		// Sets the initial scroll height when a title height is given, and answers a
		// scroll-support query with "extra_supported" true in to. ConversionRunnable passes a null
		// to, so only the height part applies there.
		case 58:
			if (from != null && from instanceof Bundle) {
				final Bundle fb = (Bundle) from;
				
				if (documentView != null
						&& fb.containsKey("extra_title_height")) {
					int titleHeight = fb.getInt("extra_title_height");
					documentView.setScrollInitHeight(titleHeight);
				}
				
				if (fb.containsKey("extra_scroll_query_support")) {
					if (to != null && to instanceof Bundle) {
						final Bundle tb = (Bundle) to;
						tb.putBoolean("extra_supported", true);
					}
				}
			}
			break;
			
		// Both codes post the same modification task with from as its data.
		case 318:
		case 344:
			if (controller != null) {
				controller.postTask(new ModifyTask(
						controller, (Bundle) from,
						TaskType.HANDLE_MODIFICATION));
			}
			break;
		// 10008 reverts with no data, while 341 below reverts with "revertAll" set to true.
		case 10008:
			if (controller != null) {
				controller.postTask(new ModifyTask(
						controller, null,
						TaskType.HANDLE_REVERT));
			}
			break;
		case 341:
			if (controller != null) {
				Bundle data = new Bundle();
				data.putBoolean("revertAll", true);
				controller.postTask(new ModifyTask(
						controller, data,
						TaskType.HANDLE_REVERT));
			}
			break;
		case 309:
			if (from != null && from instanceof Bundle) {
				final Bundle fBundle = (Bundle) from;
				final String passwd = fBundle.getString("pwd");
				if (controller != null) {
					controller.setPassword(passwd);
				}
			}
			break;
		
		case 310:
			// Only false clears the find state; true does nothing.
			if (from != null && from instanceof Boolean) {
				final Boolean valid = (Boolean) from;
				if(!valid) controller.clearFind();
			}
			break;

		case 317:
			if (controller != null) {
				controller.postTask(new ModifyTask(
						controller, (Bundle) from, TaskType.SAVE_FILE));
			}
			break;

		case 319:
			if (from != null && from instanceof Bundle) {
				final Bundle fb = (Bundle) from;
				sheetSelector.showCellMessage(fb);
			}
			break;

		case 321:
			if (from != null && from instanceof Bundle) {
				final Bundle data = (Bundle) from;
				final String find = data.getString("find_text");
				// Null or empty text clears the search and reports index 0 of total 0 through
				// action 101; otherwise the search starts at the first match.
				if (TextUtils.isEmpty(find)) {
					controller.clearFind();
					Bundle toB = new Bundle();
					toB.putInt("find_curIdx", 0);
					toB.putInt("find_total", 0);
					host.sendAction(
							101,
							toB, null);
				} else {
					controller.find(find, FindMode.FIND_FIRST);
				}
			}
			break;

		case 322:
			// Next and previous pass null text, moving through the current search.
			controller.find(null, FindMode.FIND_NEXT);
			break;
			
		case 323:
			controller.find(null, FindMode.FIND_PREV);
			break;

		case 10025:
			if (to instanceof Bundle) {
				final String title = controller.getTitle();
				Bundle data = (Bundle) to;
				data.putString("title", title);
			}
			break;
		case 331:
			if (from instanceof Bundle) {
				final Bundle fb = (Bundle) from;
				// Missing keys default to 0.
				int startPage = fb.getInt("startpage", 0);
				int width = fb.getInt("width", 0);
				int height = fb.getInt("height", 0);
				controller.requestPages(startPage, width, height);
			}
			break;
		case 333:
			// Acts only when both are Bundles: adjustPage reads from and writes into to.
			if (from instanceof Bundle && to instanceof Bundle) {
				final Bundle fb = (Bundle) from;
				final Bundle tb = (Bundle) to;
				controller.adjustPage(fb, tb);
			}
			break;
		case 332:
			if(to instanceof Bundle) {
				final Bundle tBundle = (Bundle)to;
				tBundle.putBoolean("can_page2bmp", true);
			}
			break;
		case 334:
			controller.redraw();
			break;
		case 343:
			// The ParseContext's link data goes out as action 313.
			host.sendAction(313, controller.getLinkData(), null);
			break;
		case 336:
		case 337:
		case 338:
			break;
		default:
			break;
		}

	}

	@Override
	public final boolean openSheetSelect() {
		// The host receives action 223 before the ParseContext shows the selector; the return
		// value is the ParseContext's answer.
		host.sendAction(223, null,
				null);
		return controller.showSheetSelect();
	}

	@Override
	public final void destroy() {
		// The ParseContext is deactivated first, then the views are finished, and the ParseContext
		// is closed last; every field ends null.
		controller.setActive(false);
		if (documentView != null) {
			documentView.reset();
			documentView = null;
		}
		if (sheetView != null) {
			sheetView.toFinish();
			sheetView = null;
		}
		if (sheetSelector != null) {
			sheetSelector.toFinish();
			sheetSelector = null;
		}
		if (controller != null) {
			controller.close();
			controller = null;
		}
		if(host != null) {
			host = null;
		}
	}

	@Override
	public final void abort() {
		if (controller != null) {
			controller.stopLoading();
		}
	}

	@Override
	public final void showCellInfo(CellInfo cell, boolean activeEdit) {
		Bundle showBundle = new Bundle();
		showBundle.putInt("sheet", cell.sheetIndex);
		showBundle.putInt("row", cell.getRow());
		showBundle.putInt("col", cell.getCol());
		showBundle.putInt("xf", cell.xfIndex);
		showBundle.putString("text", cell.text == null ? "" : cell.text);
		if(!TextUtils.isEmpty(cell.hyperlink)) {
			showBundle.putString("hyperlink", cell.hyperlink);
		}
		if(cell.hasFormula) {
			showBundle.putString("formula", cell.formula);
		}
		
		// With no font for the xf index, every font key is left out.
		FontRecord font = controller.getFont(cell.xfIndex);
		if(font != null) {
			// The size is cut to a whole number before being stored as a float, so 10.5 becomes
			// 10.0.
			showBundle.putFloat("size", (int)font.size);
			showBundle.putInt("color", font.color);
			showBundle.putBoolean("bold", font.bold);
			showBundle.putBoolean("strike", font.strike);
			showBundle.putBoolean("italic", font.italic);
			showBundle.putBoolean("underline", font.underline);
		}
		
		showBundle.putBoolean("enableedit", host.isEditEnabled());
		showBundle.putBoolean("activeedit", activeEdit);
		
		host.sendAction(222, showBundle, null);
		// While editing is active the page view shows the in-place editor over the cell.
		if (activeEdit && host.isEditEnabled() && sheetSelector != null) {
			sheetSelector.startEdit(cell, editorActionListener);
		}
	}

	@Override
	public final boolean isDocumentTop() {
		// Reports false when there is no view yet or after destroy.
		return documentView != null ? documentView.isDocumentTop() : false;
	}

	@Override
	public final void stop() {
		// Only deactivates the ParseContext; abort, by contrast, stops its loading.
		controller.setActive(false);
	}

	@Override
	public final void refresh() {
		controller.refreshView();
	}

}
