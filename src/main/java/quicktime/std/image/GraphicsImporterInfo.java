package quicktime.std.image;

import quicktime.io.QTFile;

/**
  The result of a graphics importer's export dialog: the type of
  file to export, the file chosen and its script.
  @see GraphicsImporter#doExportImageFileDialog
*/
public final class GraphicsImporterInfo {
	private int exportedType;
	private QTFile file;
	private int scriptTag;

	/**
	*	Create the export information.
	*	@param exportedType The file type to export.
	*	@param file The file chosen.
	*	@param scriptTag The script of the file name.
	*/
	public GraphicsImporterInfo(int exportedType, QTFile file, int scriptTag) {
		this.exportedType = exportedType;
		this.file = file;
		this.scriptTag = scriptTag;
	}

	/**
	*	The file type to export.
	*/
	public int getExportedType() {
		return exportedType;
	}

	/**
	*	The file chosen.
	*/
	public QTFile getFile() {
		return file;
	}

	/**
	*	The script of the file name.
	*/
	public int getScriptTag() {
		return scriptTag;
	}
}
