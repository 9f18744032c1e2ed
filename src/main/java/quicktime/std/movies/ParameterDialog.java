/*
 * Runs the standard parameter dialog in one static call. It creates the dialog from a default data
 * list, which fills a fresh AtomContainer with the results. It then queries the dialog's event
 * state with a null event, dismisses the dialog, and only then reports any error. The class has
 * only static members and a private constructor.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

public final class ParameterDialog implements QuickTimeLib{

  public static AtomContainer showParameterDialog(
    AtomContainer defaultDataList,
    int flags)throws QTException{
    int[] result = new int[1];
    AtomContainer ret = new AtomContainer();
    // If creation fails, checkError throws here, and no dialog number is dismissed.
    StdQTException.checkError(QTCreateStandardParameterDialog(
      QTObject.ID(defaultDataList), QTObject.ID(ret),
      flags, result));
    int dismissNum = result[0];
    short err = QTIsStandardParameterDialogEvent(null, dismissNum);
    // The dismiss runs before the error check, so the dialog is released even when the event query
    // returned an error.
    QTDismissStandardParameterDialog(dismissNum);
    // -8986 from the event check is not reported as an error
    StdQTException.checkError(err == -8986 ? 0 : err);
    return ret;
  }
  
  private ParameterDialog(){}

  private static native short QTCreateStandardParameterDialog
    (int defaultDataList, int resultDataList, int flags, int[] result);
  private static native short QTIsStandardParameterDialogEvent 
    (byte[] pBlackBox, int dialogNumber);
  private static native short QTDismissStandardParameterDialog
    (int dismissNum);

  static{
   if(QTSession.isCurrentOS(QTSession.kWin32))
    JDirectLinker.linkNativeMethods(ParameterDialog.class);
  }

}
