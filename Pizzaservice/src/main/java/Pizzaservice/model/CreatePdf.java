package Pizzaservice.model;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * CreatePdf - Erstellt Pdf-Datei für Rechnung und Lieferauftrag
 */
public class CreatePdf {

	/**
	 * Der Ordner der PDF-Dateien und ihrer Kopfbilder HeaderDelivery.png und HeaderBill.png: die
	 * Einstellung pizzaservice.pdf.folder, sonst "C:/".
	 */
	private static final String FOLDER = System.getProperty("pizzaservice.pdf.folder", "C:/");

	/**
	 * Erzeugt eine PDF Datei, in der alle Bestellungen, die geliefert werden müssen 
	 * mit Daten zum Kunden (Adresse,Name,Telefon-Nr.), Preis und alle Bestellungen enthalten
	 * @param ordersToDeliver - Liste mit Bestellungen, die geliefert werden 
	 * @throws DocumentException - Muss sein!
	 * @throws IOException - Muss sein!
	 */
	public String createDeliveryAddressWriteout(List<Order> ordersToDeliver) throws DocumentException, IOException {

		TimeManager timemgn = new TimeManager();

		Document document = new Document();

		// The date parts are not zero-padded, so 5 March 2014 gives "5.3.2014" and 9:05:07 gives
		// "9.5.7".
		String date = timemgn.getDateTime().getDayOfMonth() + "." + timemgn.getDateTime().getMonthOfYear() + "." + timemgn.getDateTime().getYear();
		String time = timemgn.getDateTime().getHourOfDay() + "." + timemgn.getDateTime().getMinuteOfHour() + "." + timemgn.getDateTime().getSecondOfMinute();

		// The file name carries the time only to the second, so two runs within the same second
		// write to the same path.
		String fname = FOLDER + "Lieferauftrag - " + date + " - " + time + ".pdf";
		File file = new File(fname);

		// The writer must be bound to the document before open(); page size and margins are set
		// before open() so the first page already uses them.
		// The stream is closed in any case, so a failing step leaves no open file behind.
		FileOutputStream out = new FileOutputStream(file);
		try {
			PdfWriter.getInstance(document, out);
			document.setPageSize(PageSize.A4);
			// Margins are in points (72 per inch): one inch left and right, half an inch top and
			// bottom.
			document.setMargins(72, 72, 36, 36);
			document.setMarginMirroring(false);
			document.open();

			// The header image is read from the PDF folder; if it is absent, Image.getInstance throws
			// and the half-written file is left closed.
			Image img = Image.getInstance(String.format(FOLDER + "HeaderDelivery.png"));
			img.scalePercent(50);
			img.setAlignment(Element.ALIGN_CENTER);
			document.add(img);

			// Running number shown as "1.Auftrag:", "2.Auftrag:" and so on, counted from one per order
			// in list order.
			int counter = 0;

			// An empty list still yields a PDF holding only the header image.
			for (Order order : ordersToDeliver) {
				counter++;

				PdfPTable table = new PdfPTable(2);
				PdfPCell cell_01 = new PdfPCell(new Paragraph(String.valueOf(counter)+".Auftrag:"));
				// Empty cells keep the two-column grid filled; a row with only one cell would not be
				// rendered.
				PdfPCell cell_02 = new PdfPCell(new Paragraph(""));
				table.addCell(cell_01);
				table.addCell(cell_02);
				PdfPCell cell_11 = new PdfPCell(new Paragraph(""));
				PdfPCell cell_12 = new PdfPCell(new Paragraph(""));
				table.addCell(cell_11);
				table.addCell(cell_12);
				PdfPCell cell_21 = new PdfPCell(new Paragraph("Kunde:"));
				PdfPCell cell_22 = new PdfPCell(new Paragraph(order.getCustomer().getForename() + " " + order.getCustomer().getSurname()));
				table.addCell(cell_21);
				table.addCell(cell_22);
				PdfPCell cell_31 = new PdfPCell(new Paragraph("Lieferadresse:"));
				PdfPCell cell_32 = new PdfPCell(new Paragraph(order.getDeliveryAddress()));
				table.addCell(cell_31);
				table.addCell(cell_32);
				PdfPCell cell_41 = new PdfPCell(new Paragraph("Telefon-Nr.:"));
				PdfPCell cell_42 = new PdfPCell(new Paragraph(order.getCustomer().getPhonenumber()));
				table.addCell(cell_41);
				table.addCell(cell_42);
				PdfPCell cell_51 = new PdfPCell(new Paragraph("Preis:"));
				PdfPCell cell_52 = new PdfPCell(new Paragraph(order.getPriceString()));
				table.addCell(cell_51);
				table.addCell(cell_52);
				// The right cell stays empty so it can be filled in by hand on the printed sheet.
				PdfPCell cell_61 = new PdfPCell(new Paragraph("Geschirrrücknahme:"));
				PdfPCell cell_62 = new PdfPCell(new Paragraph(""));
				table.addCell(cell_61);
				table.addCell(cell_62);

				document.add(table);
				// Blank line separates consecutive order tables.
				document.add(Chunk.NEWLINE);
			}

			// Closing flushes and finishes the file; the returned path is only valid once this has
			// run.
			document.close();
		} finally {
			out.close();
		}
		return fname;
	}


	/**
	 * Erzeugt für eine Bestellung eine Rechnungs-PDF-Datei
	 * @param order - Bestellung, für die die Rechnung ist
	 * @throws DocumentException - Muss sein!
	 * @throws IOException - Muss sein!
	 */
	public String createSingleBill(Order order, String tan) throws DocumentException, IOException {
		
		TimeManager timemgn = new TimeManager();

		Document document = new Document();
		
		String date = timemgn.getDateTime().getDayOfMonth() + "." + timemgn.getDateTime().getMonthOfYear() + "." + timemgn.getDateTime().getYear();
		String time = timemgn.getDateTime().getHourOfDay() + "." + timemgn.getDateTime().getMinuteOfHour() + "." + timemgn.getDateTime().getSecondOfMinute();
		String kunde = order.getCustomer().getForename() + " " + order.getCustomer().getSurname();
		// The customer name goes into the file name unchanged, so characters not allowed in file
		// names make the FileOutputStream fail.
		String fname = FOLDER + "Rechnung - " + kunde + " - " + date + " - " + time + ".pdf";
		File file = new File(fname);

		// The stream is closed in any case, so a failing step leaves no open file behind.
		FileOutputStream out = new FileOutputStream(file);
		try {
			PdfWriter.getInstance(document, out);
			document.setPageSize(PageSize.A4);
			document.setMargins(72, 72, 36, 36);
			document.setMarginMirroring(false);
			document.open();

			Image img = Image.getInstance(String.format(FOLDER + "HeaderBill.png"));
			img.scalePercent(50);
			img.setAlignment(Element.ALIGN_CENTER);
			document.add(img);

			PdfPTable table = new PdfPTable(2);
			PdfPCell cell_01 = new PdfPCell(new Paragraph("Kunde:"));
			PdfPCell cell_02 = new PdfPCell(new Paragraph(order.getCustomer().getForename() + " " + order.getCustomer().getSurname()));
			table.addCell(cell_01);
			table.addCell(cell_02);
			PdfPCell cell_11 = new PdfPCell(new Paragraph("Preis:"));
			PdfPCell cell_12 = new PdfPCell(new Paragraph(order.getPriceString()));
			table.addCell(cell_11);
			table.addCell(cell_12);
			PdfPCell cell_21 = new PdfPCell(new Paragraph("Neue TAN:"));
			PdfPCell cell_22 = new PdfPCell(new Paragraph(tan));
			table.addCell(cell_21);
			table.addCell(cell_22);
			PdfPCell cell_31 = new PdfPCell(new Paragraph("Lieferadresse:"));
			PdfPCell cell_32 = new PdfPCell(new Paragraph(order.getDeliveryAddress()));
			table.addCell(cell_31);
			table.addCell(cell_32);
			PdfPCell cell_41 = new PdfPCell(new Paragraph("Bestellungen:"));
			PdfPCell cell_42 = new PdfPCell(new Paragraph(""));
			table.addCell(cell_41);
			table.addCell(cell_42);
			// Empty spacer row between the header fields and the list of order lines.
			PdfPCell cell_61 = new PdfPCell(new Paragraph(""));
			PdfPCell cell_62 = new PdfPCell(new Paragraph(""));
			table.addCell(cell_61);
			table.addCell(cell_62);
		
			// Each order line adds one row: offer name and amount, e.g. "Pizza | 2 Stück".
			for (Orderline orderline : order.getIterOrderlines()) {
				PdfPCell cell_51 = new PdfPCell(new Paragraph(orderline.getOffer().getName()));
				PdfPCell cell_52 = new PdfPCell(new Paragraph(orderline.getOfferQuantity().getAmount().toString()+" Stück"));
				table.addCell(cell_51);
				table.addCell(cell_52);
			}

			// Unlike the delivery list, all rows of the bill sit in one table.
			document.add(table);
			document.close();
		} finally {
			out.close();
		}
		
		return fname;
	}

}
