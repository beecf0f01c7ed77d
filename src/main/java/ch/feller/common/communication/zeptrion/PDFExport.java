/*
 * Builds a PDF 1.4 report in memory for one site from a list of check items, writing the file
 * format by hand. pdfDataForSiteName writes fixed objects 1 and 2 and image objects 8 to 10, then
 * the pages, then objects 3 to 7, the cross-reference table and the trailer. Each page is a Page
 * object plus a content stream object numbered from 11 up through objectIndex, with their byte
 * offsets kept in xref. Drawing calls append operators to the current page's stream while yOffset
 * counts down, and checkAndInsertPageBreak closes the page and opens a new one when it falls below
 * a threshold. insertPageStart must come before any drawing on a page and insertPageEnd after it,
 * because each start replaces stream.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PDFExport
{
	private final static boolean DEBUG_PDF_EXPORT = false;

	private static final int Y_NEXT_PAGE = 100;

	String siteName;
	/**
	 * Whole file in bytes; size() at any moment is the offset the next object starts at.
	 */
	ByteArrayOutputStream result;
	/**
	 * Object number to byte offset for page and content objects; the fixed objects use a local
	 * map.
	 */
	Map<Integer,Integer> xref;
	/**
	 * Operators for the current page only, written out as one stream object by insertPageEnd.
	 */
	StringBuilder stream;
	/**
	 * Baseline of the next line in points from the page bottom; it only goes down within a page.
	 */
	int yOffset;
	/**
	 * Highest object number used so far; starts at 10 and rises by two per page.
	 */
	int objectIndex;
	/**
	 * Page references such as "11 0 R 13 0 R " for the Pages object.
	 */
	StringBuilder kids;
	/**
	 * Number of pages opened; a value of 1 marks the first page, which gets the header.
	 */
	int kidsCount;
	Context context;

	/**
	 * A leading "<b>" switches to the bold font F2.
	 */
	public void appendString(String string, int fontSize, int xOffset, int currentYOffset)
	{
		// Interpret <b> as bold font
		String font = "F1";
		if (string.startsWith("<b>"))
		{
			string = string.substring(3);
			font = "F2";
		}
		// Text block: pick font and size, move to (x, y), show the string. Backslashes are escaped
		// first so the escapes added for parentheses are not doubled, e.g. a(b) becomes a\(b\).
		stream.append(String.format(Locale.US, "BT\r\n/%s %d Tf\r\n%d %d Td\r\n( %s ) Tj\r\nET\r\n", font, fontSize, xOffset, currentYOffset, string.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")));
	}

	public void appendSeverityIcon(int severity, int size, int xOffset, int currentYOffset)
	{
		// Saves state, translates to (x, y), scales the unit image square to size by size, draws
		// X0, X1 or X2 (objects 8, 9, 10), then restores state.
		stream.append(String.format(Locale.US, "q\r\n1 0 0 1 %d %d cm\r\n%d 0 0 %d 0 0 cm\r\n/X%d Do\r\nQ\r\n", xOffset, currentYOffset, size, size, severity));
	}

	public void appendSeparatorAtPointY(int yOffset)
	{
		// Dashed half-point line from x 60 to x 535 at the given height.
		stream.append(String.format(Locale.US, "q 0.5 w [3] 0 d 60 %d m 535 %d l h S Q\r\n", yOffset, yOffset));
	}

	public void insertPageStart()
	{
		// Page object
		objectIndex++;
		// Offset is taken before writing, so it points at the "obj" line.
		xref.put(objectIndex, result.size());
		kids.append(String.format(Locale.US, "%d 0 R ", objectIndex));
		kidsCount++;
		// The page's content is object objectIndex + 1, which insertPageEnd writes next; fonts and
		// images point to the fixed objects 5, 6 and 8 to 10.
		String catalog = String.format(Locale.US, "%d 0 obj\r\n" +
				"<<\r\n" +
				"/Type /Page\r\n" +
				"/Parent 3 0 R\r\n" +
				"/Resources <<\r\n" +
				"/XObject <<\r\n" +
				"/X0 8 0 R\r\n" +
				"/X1 9 0 R\r\n" +
				"/X2 10 0 R\r\n" +
				">>\r\n" +
				"/Font <<\r\n" +
				"/F1 5 0 R\r\n" +
				"/F2 6 0 R\r\n" +
				">>\r\n" +
				"/ProcSet 4 0 R\r\n" +
				">>\r\n" +
				"/MediaBox [0 0 594.75 842.25]\r\n" +
				"/Contents %d 0 R\r\n" +
				">>\r\n" +
				"endobj\r\n\r\n", objectIndex, objectIndex + 1);
		try
		{
			result.write(catalog.getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
		}

		// Fresh operator buffer for this page.
		stream = new StringBuilder();

		yOffset = 765;

		// Header on first page
		if (kidsCount == 1)
		{
			// Header layout: title at 765, site at 735, date at 715, separator at 705, body
			// starting at 685.
			appendString(String.format("<b>%s", context.getString(R.string.str_system_check)),16,60,yOffset);
			yOffset = yOffset - 30;
			appendString(String.format("<b>%s", context.getString(R.string.str_site)),16,60, yOffset);
			appendString(siteName, 16,220,yOffset);
			yOffset = yOffset - 20;
			appendString(String.format("<b>%s", context.getString(R.string.str_date)),12,60,yOffset);
			DateFormat fmt = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
			appendString(fmt.format(new Date()), 12, 220, yOffset);

			yOffset = yOffset - 10;
			appendSeparatorAtPointY(yOffset);

			yOffset = yOffset - 20;
		}

		// Footer on every page
		appendString(String.format(Locale.US, "%s %d", context.getString(R.string.str_page), kidsCount), 8, 290, 50);
	}

	public void insertPageEnd()
	{
		// Page content stream object
		objectIndex++;
		// This number equals the /Contents reference made by the matching insertPageStart. /Length
		// is the builder's char count, which matches the byte count while every char fits in one
		// ISO-8859-1 byte.
		xref.put(objectIndex, result.size());
		String streamObj = String.format(Locale.US, "%d 0 obj\r\n<< /Length %d >>\r\nstream\r\n%sendstream\r\nendobj\r\n\r\n", objectIndex, stream.length(), stream);
		try
		{
			result.write(streamObj.getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
		}
	}

	public void checkAndInsertPageBreak(int yThreshold)
	{
		// E.g. threshold 100 with yOffset 95 closes this page and starts the next at 765.
		if (yOffset < yThreshold)
		{
			// Page is full: Finish page and open new one
			insertPageEnd();
			insertPageStart();
		}
	}

	public byte[] pdfDataForSiteName(String siteName, List<Map<String,Object>> items)
	{
		this.siteName = siteName;
		// Fresh buffers on each call; objectIndex and kids are reset further down.
		result = new ByteArrayOutputStream();
		xref = new HashMap<>();
		context = CommonApplication.getContext();

		try
		{
			// Offsets of the fixed objects 1 to 10 and 3 to 7.
			Map<Integer,Integer> offsetMap = new HashMap<>();

			// Magic for binary data
			result.write("%PDF-1.4\r\n%\u00e2\u00e3\u00cf\u00d3\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));

			// Object 1: Catalog
			offsetMap.put(1, result.size());
			String catalogue = String.format(Locale.US,"1 0 obj\r\n<<\r\n/Type /Catalog\r\n/Outlines 2 0 R\r\n/Pages 3 0 R\r\n>>\r\nendobj\r\n\r\n");
			result.write(catalogue.getBytes(StandardCharsets.ISO_8859_1));

			// Object 2: Outlines
			offsetMap.put(2, result.size());
			String outlines = String.format(Locale.US,"2 0 obj\r\n<<\r\n/Type /Outlines\r\n/Count 0\r\n>>\r\nendobj\r\n\r\n");
			result.write(outlines.getBytes(StandardCharsets.ISO_8859_1));

			// Load okSymbol.stream bytes from asset folder
			byte[] imageOKSymbol = FileUtils.readAssetsFileBytes(context,"pdf/okSymbol.stream");

			// Object 8: okSymbol image XObject
			offsetMap.put(8, result.size());
			// 80 by 80 RGB image whose Flate data is copied from the asset unchanged; /Length is
			// the asset's byte count.
			String stringOkImage = String.format(Locale.US,"8 0 obj\r\n<<\r\n/Type /XObject\r\n/Subtype /Image\r\n/Width 80\r\n/Height 80\r\n/BitsPerComponent 8\r\n/ColorSpace /DeviceRGB\r\n/Filter /FlateDecode\r\n/Length %d\r\n>>\r\nstream\n", imageOKSymbol.length);
			result.write(stringOkImage.getBytes(StandardCharsets.ISO_8859_1));
			result.write(imageOKSymbol);
			result.write("\nendstream\r\nendobj\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));

			// Load warningSymbol.stream bytes from asset folder
			byte[] imageWarningSymbol = FileUtils.readAssetsFileBytes(context,"pdf/warningSymbol.stream");

			// Object 9: warningSymbol image XObject
			offsetMap.put(9, result.size());
			String stringWarningImage = String.format(Locale.US,"9 0 obj\r\n<<\r\n/Type /XObject\r\n/Subtype /Image\r\n/Width 80\r\n/Height 80\r\n/BitsPerComponent 8\r\n/ColorSpace /DeviceRGB\r\n/Filter /FlateDecode\r\n/Length %d\r\n>>\r\nstream\n", imageWarningSymbol.length);
			result.write(stringWarningImage.getBytes(StandardCharsets.ISO_8859_1));
			result.write(imageWarningSymbol);
			result.write("\nendstream\r\nendobj\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));

			// Load errorSymbol.stream bytes from asset folder
			byte[] imageErrorSymbol = FileUtils.readAssetsFileBytes(context,"pdf/errorSymbol.stream");

			// Object 10: errorSymbol image XObject
			offsetMap.put(10, result.size());
			String stringErrorImage = String.format(Locale.US,"10 0 obj\r\n<<\r\n/Type /XObject\r\n/Subtype /Image\r\n/Width 80\r\n/Height 80\r\n/BitsPerComponent 8\r\n/ColorSpace /DeviceRGB\r\n/Filter /FlateDecode\r\n/Length %d\r\n>>\r\nstream\n", imageErrorSymbol.length);
			result.write(stringErrorImage.getBytes(StandardCharsets.ISO_8859_1));
			result.write(imageErrorSymbol);
			result.write("\nendstream\r\nendobj\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));

			// Numbers 1 to 10 are reserved, so pages start at 11; objects 3 to 7 are written last
			// but keep their numbers, since every page refers to them.
			objectIndex = 10;

			kids = new StringBuilder();
			kidsCount = 0;

			insertPageStart();

			// Insert systemcheck information items
			for (Map<String,Object> item : items)
			{
				// Each item begins on a new page unless at least 150 points remain.
				checkAndInsertPageBreak(150);

				// Check title
				String title = (String)item.get("title");
				if (title != null)
				{
					// Bold 14 pt title, followed by an 18 point step down.
					appendString(String.format("<b>%s", title), 14, 60, yOffset);
					yOffset = yOffset - 18;
				}

				// Channel data
				String value = (String)item.get("channels");
				if (value != null)
				{
					checkAndInsertPageBreak(120);

					for (String line : TextUtils.split(value, "\n"))
					{
						checkAndInsertPageBreak(100);

						// Tab-separated columns, column i at x = 90 + 75i: 90, 165, 240 and so on.
						String[] strings = TextUtils.split(line, "\t");
						int iter = 0;
						for (String string : strings)
						{
							appendString(string, 8, iter * 75 + 90, yOffset);
							iter++;
						}

						yOffset = yOffset - 12;
					}
				}

				// Generic text data
				value = (String)item.get("text");
				if (value != null)
				{
					checkAndInsertPageBreak(120);

					for (String line : TextUtils.split(value, "\n"))
					{
						checkAndInsertPageBreak(100);

						String[] strings = TextUtils.split(line, "\t");
						int iter = 0;
						for (String string : strings)
						{
							appendString(string, 8, iter * 75 + 90, yOffset);
							iter++;
						}

						yOffset = yOffset - 12;
					}
				}

				// Check data with severity
				List<ZeptrionSystemCheck.SystemCheckResult> systemCheckResults = (List<ZeptrionSystemCheck.SystemCheckResult>)item.get("checks");
				if (systemCheckResults != null)
				{
					checkAndInsertPageBreak(120);

					for (ZeptrionSystemCheck.SystemCheckResult result : systemCheckResults)
					{
						checkAndInsertPageBreak(100);

						int symbolIndex = 0;
						// Severity picks the icon: warning gives X1, error gives X2, anything else
						// X0.
						if (result.severity == ZeptrionSystemCheck.SystemCheckSeverity.SeverityWarning)
						{
							symbolIndex = 1;
						}
						if (result.severity == ZeptrionSystemCheck.SystemCheckSeverity.SeverityError)
						{
							symbolIndex = 2;
						}
						// 12 point icon at x 75, two points below the baseline, left of the text
						// at 90.
						appendSeverityIcon(symbolIndex, 12, 75, yOffset - 2);

						// Title and value hold resource names that StringUtils turns into display
						// text.
						appendString(String.format("<b>%s", StringUtils.getStringResourceByName(result.title, context)), 8, 90, yOffset);
						yOffset = yOffset - 12;

						String[] strings = TextUtils.split(StringUtils.getStringResourceByName(result.value, context), "\n");
						for (String string : strings)
						{
							appendString(string, 8, 90, yOffset);
							yOffset = yOffset - 12;
						}
					}

					// Extra gap after a block of checks, on top of the 12 points every item gets.
					yOffset = yOffset - 12;
				}

				yOffset = yOffset - 12;
			}

			// The closing block drops 100 points in all (20, 60, 20), so 200 leaves it above 100
			// on one page.
			checkAndInsertPageBreak(200);

			// Final separator and final data
			appendSeparatorAtPointY(yOffset);

			yOffset = yOffset - 20;
			appendString(context.getString(R.string.str_approved_by_customer), 12,60, yOffset);

			yOffset = yOffset - 60;
			appendString(String.format("%s/%s", context.getString(R.string.str_location), context.getString(R.string.str_date)), 12, 60, yOffset);
			appendString(context.getString(R.string.str_signature), 12,260, yOffset);

			yOffset = yOffset - 20;
			appendSeparatorAtPointY(yOffset);

			// All items completed
			insertPageEnd();

			// Object 3: Pages object
			offsetMap.put(3, result.size());
			// Written after all pages so that the count and kid list are complete.
			String pages = String.format(Locale.US,"3 0 obj\r\n<<\r\n/Type /Pages\r\n/Count %d\r\n/Kids [ %s] \r\n>>\r\nendobj\r\n\r\n", kidsCount, kids);
			result.write(pages.getBytes(StandardCharsets.ISO_8859_1));

			// Object 4: ProcSet object
			offsetMap.put(4, result.size());
			String procset = String.format(Locale.US,"4 0 obj\r\n[/PDF /Text]\r\nendobj\r\n\r\n");
			result.write(procset.getBytes(StandardCharsets.ISO_8859_1));

			// Object 5: Normal font object
			offsetMap.put(5, result.size());
			String font1 = String.format(Locale.US,"5 0 obj\r\n<<\r\n/Type /Font\r\n/Subtype /Type1\r\n/Name /F1\r\n/BaseFont /Helvetica\r\n/Encoding /WinAnsiEncoding\r\n>>\r\nendobj\r\n\r\n");
			result.write(font1.getBytes(StandardCharsets.ISO_8859_1));

			// Object 6: Bold font object
			offsetMap.put(6, result.size());
			String font2 = String.format(Locale.US,"6 0 obj\r\n<<\r\n/Type /Font\r\n/Subtype /Type1\r\n/Name /F2\r\n/BaseFont /Helvetica-Bold\r\n/Encoding /WinAnsiEncoding\r\n>>\r\nendobj\r\n\r\n");
			result.write(font2.getBytes(StandardCharsets.ISO_8859_1));

			// Object 7: File info object
			offsetMap.put(7, result.size());
			String out = "yyyyMMddHHmmss";
			DateFormat intFmt = new SimpleDateFormat(out, Locale.US);
			// Timestamp in UTC as yyyyMMddHHmmss, used as the CreationDate D: string.
			intFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateString = intFmt.format(new Date());

			String infoObj = String.format(Locale.US,"7 0 obj\r\n<<\r\n/Creator (zeptrion App \\(http://www.vendor.example/zeptrion\\))\r\n/Producer (Example Vendor)\r\n/CreationDate (D:%s)\r\n>>\r\nendobj\r\n\r\n", dateString);
			result.write(infoObj.getBytes(StandardCharsets.ISO_8859_1));

			// Page and content stream offsets were collected while writing the pages
			offsetMap.putAll(this.xref);

			// Write xref
			int byteOffset = result.size();
			// Local text builder that shadows the xref field, whose entries are already merged
			// into offsetMap.
			StringBuilder xref = new StringBuilder();
			// Entry 0 is the free head with generation 65535; the count is one more than the
			// number of objects.
			xref.append(String.format(Locale.US,"xref\r\n0 %d\r\n0000000000 65535 f\r\n", offsetMap.size() + 1));
			for (int i = 1; i <= objectIndex; ++i)
			{
				// Fixed 20-byte entries: 10-digit offset, generation 00000, n, CRLF; offset 15
				// becomes "0000000015 00000 n".
				xref.append(String.format(Locale.US,"%010d 00000 n\r\n", offsetMap.get(i)));
			}
			xref.append("\r\n");
			result.write(xref.toString().getBytes(StandardCharsets.ISO_8859_1));

			// File trailer
			String trailer = String.format(Locale.US,"trailer\r\n<<\r\n/Size %d\r\n/Root 1 0 R\r\n/Info 7 0 R\r\n>>\r\n\r\nstartxref\r\n%d\r\n%%%%EOF\r\n", offsetMap.size() + 1, byteOffset);
			// startxref gives the offset of the "xref" keyword, and %%%% in the format yields the
			// %%EOF marker.
			result.write(trailer.getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
			// On failure the bytes written so far are still returned below.
			Log.e(CommonApplication.LOG_TAG, "Generating PDF data caused exception " + e);
			e.printStackTrace();
		}

		return result.toByteArray();
	}
}
