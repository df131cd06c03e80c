/*
 * Content item for documents, holding a date and a lower-case file extension that picks the icon
 * drawable.
 */
package com.jalrorio.providers;

import com.norritix.R;

import java.util.Date;

public class DocumentItem extends ContentItem {
	private static final long serialVersionUID = 1L;
	protected Date date;
	protected String docType;

	public DocumentItem(NodeBase node)
	{
		super(node, ContentType.Document);
	}
	@Override
	public void copy(ContentItem item)
	{
		super.copy(item);
		// The extra fields are copied only when the source reports the Document type, which the
		// cast relies on.
		if (item.getContentType()==ContentType.Document)
		{
			DocumentItem doc=(DocumentItem)item;
			this.date=doc.date;
			this.docType=doc.docType;
		}
	}

	public String getDate()
	{		
		// Empty text when no date was set.
		return date!=null?date.toString():"";
	}
	public Date _getDate()
	{
		return date;
	}
	/**
	 * Takes milliseconds since the epoch.
	 */
	public void setDate(long nDate)
	{
		this.date=new Date(nDate);
	}
	public void setDocType(String name)
	{
		// Keeps the text after the last dot, lower-cased: "Report.PDF" gives "pdf",
		// "archive.tar.gz" gives "gz", and "README" gives "readme".
		int nIndex=name.lastIndexOf('.');
		if (nIndex<0)
			this.docType=name;
		else
			this.docType=name.substring(nIndex+1);
		
		this.docType=this.docType.toLowerCase();
	}
	public String getDocType()
	{
		return this.docType;
	}
	public int getIcon()
	{
		// Any extension not listed falls back to the default document icon.
		return  getDocType().equals("pdf")?R.drawable.icon_document_pdf:
				getDocType().equals("doc")?R.drawable.icon_document_doc:
				getDocType().equals("docx")?R.drawable.icon_document_docx:
				getDocType().equals("xls")?R.drawable.icon_document_xls:
				getDocType().equals("xlsx")?R.drawable.icon_document_xlsx:
				getDocType().equals("ppt")?R.drawable.icon_document_ppt:
				getDocType().equals("rtf")?R.drawable.icon_document_rtf:
				getDocType().equals("txt")?R.drawable.icon_document_txt:
											R.drawable.icon_document_default;
	}
}
