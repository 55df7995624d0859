/*
 * Stand-in for the host runtime's base of an extension that shows a view, which no registry
 * serves. The view is put into the runtime's activity and placed at the object's position and
 * size each frame; the rest is for the extension to override.
 */
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class CRunViewExtension
{
	public CExtension ho;
	public CRun rh;
	public View view;

	public void setView(View view)
	{
		this.view = view;
		MMFRuntime.inst.addContentView(view, new FrameLayout.LayoutParams(0, 0));
		place();
	}

	private void place()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		params.width = ho.hoImgWidth;
		params.height = ho.hoImgHeight;
		view.setLayoutParams(params);
	}

	/** Called each frame; 0 keeps the object running. */
	public int handleRunObject()
	{
		if (view != null)
		{
			place();
		}
		return 0;
	}

	public void continueRunObject()
	{
	}

	public abstract void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version);

	public void destroyRunObject(boolean bFast)
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public int getNumberOfConditions()
	{
		return 0;
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return false;
	}

	public void action(int num, CActExtension act)
	{
	}

	public CValue expression(int num)
	{
		return null;
	}
}
