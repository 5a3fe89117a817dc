/*
 * Holds one rack connection for the page's script, hands out background operations on it and
 * builds HTML for editing its fields. Each operation method is synchronized and creates a thread
 * only when none is outstanding, recording it in _lastCreatedRackThr. While one is outstanding,
 * every operation method returns null. The caller must pass the finished thread to finishOpe
 * before the next operation can be created. The render methods build an HtmlFormFieldRenderer for
 * each call, and conflicts answers the checks that renderer makes.
 */
package galnolio;

import dttvfeatures.Feature;

import dttvfields.Field;
import dttvfields.SidsToIntMapField;

import dttvmodules.Module;

import dttvracks.Rack;
import dttvracks.RackHw;

import dttvslots.Slot;

import java.applet.Applet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DttvApplet extends Applet {

	private static final Logger LOG=Logger.getLogger(DttvApplet.class);
	
	// set this to the value of attribute with class name of Dom elements "fake" - for css
	public static String CLASS_ATTRIBUTE_NAME="class";
	
	
	/**
	 * The operation most recently handed out and not yet released by finishOpe; null means a new
	 * operation may be created.
	 */
	private Thread _lastCreatedRackThr;
	/**
	 * Replaced inside synchronized connect but read without the lock by getRack and the render
	 * methods, so volatile makes the new rack visible to them.
	 */
	private volatile Rack _rack;

	public DttvApplet() {		
	}
	
	@Override
	public void init() {
		super.init();
		LOG.debug("DttvApplet.init");
		// Reset on each init so a re-initialised applet starts with no rack and no pending
		// operation.
		_rack=null;
		_lastCreatedRackThr=null;
	}

	@Override
	public void destroy() {
		LOG.debug("DttvApplet.destroy");
		if (null!=_rack) {
			_rack.close();
		}
		super.destroy();
	}
		
	public void setLogLevel(int log4jLevel) {
		Logger.getRootLogger().setLevel(Level.toLevel(log4jLevel));
	}
	
	public Rack getRack() {
		return _rack;
	}
	
	/**
	 * The target is ipAddr, or the host the applet was loaded from when ipAddr is null, with port
	 * 10001 appended. Any previous rack is closed before being replaced, and seconds goes to the
	 * new RackHw. While another operation is outstanding, returns null and touches nothing.
	 */
	public synchronized RackOperationThread connect(String ipAddr, int seconds) {
		ConnectRackThread t=null;
		if (null==_lastCreatedRackThr) {
			StringBuilder str=new StringBuilder(ipAddr!=null?ipAddr:getCodeBase().getHost()).append(":10001");
			LOG.debug("createRack to "+str);
			if (null!=_rack) {
				_rack.close();
			}
			_rack=new RackHw(str.toString(),seconds);
			t=new ConnectRackThread(_rack);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	/**
	 * Same guard as connect. The false flag passed to ReadFieldsThread is the one undoFields sets
	 * to true; otherwise the two methods are identical.
	 */
	public synchronized RackOperationThread readFields(int[] slots, int[][] modules, int[] featuresTypes,
			String[][] fieldsNames, boolean hwVals) {
		ReadFieldsThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new ReadFieldsThread(_rack, slots, modules, featuresTypes, fieldsNames, false, hwVals);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	public synchronized RackOperationThread undoFields(int[] slots, int[][] modules, int[] featuresTypes,
			String[][] fieldsNames, boolean hwVals) {
		ReadFieldsThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new ReadFieldsThread(_rack, slots, modules, featuresTypes, fieldsNames, true, hwVals);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	public synchronized RackOperationThread writeFields(int[] slots, int[][] modules, int[] featuresTypes,
			String[][] fieldsNames) {
		WriteModulesFieldsThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new WriteModulesFieldsThread(_rack, slots, modules, featuresTypes, fieldsNames);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	public synchronized RackOperationThread store(int[] slots, int[][] modules) {
		StoreThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new StoreThread(_rack, slots, modules);
			_lastCreatedRackThr=t;
		}
		return t;		
	}


	
	public synchronized RackOperationThread userAction(String action, int slotInd, int moduleInd, Object obj) {
		UserActionOperationThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new UserActionOperationThread(action, _rack, slotInd, moduleInd, obj);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	public synchronized RackOperationThread loadXml() {
		ReadXmlThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new ReadXmlThread(_rack);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	public synchronized RackOperationThread saveXml() {
		SaveXmlThread t=null;
		if (null==_lastCreatedRackThr) {
			t=new SaveXmlThread(_rack);
			_lastCreatedRackThr=t;
		}
		return t;
	}
	
	/**
	 * Should be called from JS when background operation result was retrieved
	 */
	public synchronized void finishOpe(RackOperationThread ope) {
		// Only the outstanding operation can be released, and only once its thread has ended; a
		// failed check leaves it outstanding.
		if (ope!=_lastCreatedRackThr) throw new IllegalArgumentException();
		if (ope.isAlive()) throw new IllegalStateException();
		_lastCreatedRackThr=null;
	}

	public String renderInForm(int slotInd, int moduleInd, int featType, String formName, boolean pickValues,
			String conflictCheckerJsFunc)
	{
		// Delegates with featInd null, so every field of the type is rendered, and with null paint
		// and save hooks, so the renderer's per-type defaults apply.
		return renderInForm(slotInd, moduleInd, featType, null, formName, 
				pickValues, null, null, conflictCheckerJsFunc);	
	}

	/**
	 * @param featInd	 can be null
	 */
	public String renderInForm(int slotInd, int moduleInd, int featType, Integer featInd, String formName, boolean pickValues ,
			String conflictCheckerJsFunc)
	{
		return renderInForm(slotInd, moduleInd, featType, featInd, formName, 
				pickValues, null, null, conflictCheckerJsFunc);	
	}
	
	/**
	 * @param featInd	 can be null, then all fields of the feature type are rendered
	 */
	public String renderInForm(int slotInd, int moduleInd, int featType, Integer featInd, String formName, boolean pickValues,
			String paintDttvValue, String dttvSetValue, String conflictCheckerJsFunc)
	{
		StringBuilder render=new StringBuilder();
		// All three hooks are set before any field renders; a null paint or save hook lets each
		// render method use its own default script.
		HtmlFormFieldRenderer fr=new HtmlFormFieldRenderer(this, slotInd, moduleInd);
		fr.setConflictChecker(conflictCheckerJsFunc);
		fr.setPaintDttvValueJsFunc(paintDttvValue);
		fr.setDttvSaveValueJsFunc(dttvSetValue);
		Slot slot=_rack.getSlot(slotInd);
		// An unknown slot yields an empty string.
		if (null!=slot) {
			Module mod=slot.getModule(moduleInd);						
			Field[] fields=mod.getFields(featType, formName);
			// The field's position doubles as the feature index in the element ids; three fields
			// get indices 0, 1 and 2, with a <br> between each pair.
			if (null==featInd) {
				for (int i=0; i<fields.length; ++i) {
					fr.setFeature(featType, i);
					if (0!=i) {
						render.append("<br>");
					}
					render.append(fields[i].render(fr, pickValues));
				}
			} else {
				// featInd indexes the same array, so it must be below fields.length.
				fr.setFeature(featType, featInd);
				render.append(fields[featInd].render(fr, pickValues));			
			}
		}
		return render.toString();
	}
	
	public String renderSrvsBalance(int slotInd, int moduleInd, int featType, String formName)
	{
		StringBuilder render=new StringBuilder();
		HtmlFormFieldRenderer fr=new HtmlFormFieldRenderer(this, slotInd, moduleInd);
		Slot slot=_rack.getSlot(slotInd);
		if (null!=slot) {
			Module mod=slot.getModule(moduleInd);			
			// The field for formName must be a SidsToIntMapField or the cast throws
			// ClassCastException; its ids use feature index 0.
			SidsToIntMapField field=(SidsToIntMapField)mod.getField(featType, formName);
			fr.setFeature(featType, 0);
			fr.renderSrvsBalance(render, field, mod.getLinksCount());
		}
		return render.toString();
	}
		
	/**
	 * Builds the id exactly as rendering did, so script can find an element from the same five
	 * coordinates.
	 */
	public String getRenderInputId(int slotInd, int moduleInd, int featType, int featInd, String fieldName) {
		HtmlFormFieldRenderer fr=new HtmlFormFieldRenderer(this, slotInd, moduleInd);
		fr.setFeature(featType, featInd);
		return fr.getInputId(fieldName);
	}
	
	public boolean conflicts(int slotInd, int moduleInd, int featType, int featInd, String fieldName) {
		Module mod=_rack.getSlot(slotInd).getModule(moduleInd);
		// featInd is a position among the module's features of featType; getFeaturesInds maps it
		// to the module-wide index that getFeature takes.
		Feature seedFeature = mod.getFeature(mod.getFeaturesInds(featType)[featInd]);
		return _rack.conflicts(seedFeature,fieldName);
	}
	
}
