/*
 * Turns the entries of the open database into rows and writes them as CSV, as an XLS sheet or as a
 * PDF built by hand. getRows produces the shared rows: a header row, then one row per entry with
 * the same number of columns. Each export returns false when no database is open and true once
 * written. Exceptions from writing are not caught here and reach the caller.
 */
package unnamed

import android.content.Context
import com.obteren.passwordsafe.huawei.R
import com.opencsv.CSVWriter
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Writes the entries of the open database as CSV or XLS: a header row (title, categories, then
 * one column per element of the catalog) and one row per entry. A non-empty CSV password encrypts
 * each non-empty cell, the counterpart of EntryManager.decryptField.
 */
class StorageHelper {
    companion object Instance {

        /**
         * Column order: title, categories, then the catalog elements in catalog order; getRows
         * fills entry cells in the same order.
         */
        fun getCsvColumnNames(context: Context, catalog: Catalog): List<String> {
            val names = ArrayList<String>()
            names.add(context.getString(R.string.Csv_Column_Title))
            names.add(context.getString(R.string.Extended_Header_Categories))
            for (element in catalog.elements) {
                names.add(element.name ?: "")
            }
            return names
        }

        fun exportCsv(context: Context, path: String, password: String): Boolean {
            val rows = getRows(context, AppSettings.getCsvIncludeArchived(context)) ?: return false
            val keySize = AppSettings.getCsvEncryptKeySize(context)
            // The writer closes with use, even after an exception; the delimiter comes from the
            // settings.
            CSVWriter(OutputStreamWriter(FileOutputStream(path), Charsets.UTF_8), AppSettings.getCsvDelimiter(context)).use { writer ->
                for ((index, row) in rows.withIndex()) {
                    // The header row is never encrypted.
                    writer.writeNext(if (index == 0 || password == "") row else row.map {
                        if (it == "") it else {
                            // Each cell gets a fresh salt and a key derived from it, so equal
                            // values encrypt differently.
                            val salt = Crypt.generateSalt()
                            Crypt.encrypt(it, Crypt.deriveKeyPbkdf2(salt, password, keySize, true), salt)
                        }
                    }.toTypedArray())
                }
            }
            return true
        }

        fun exportToFile(context: Context, path: String): Boolean {
            // Cells are written as text, with one sheet row per row index and the header in row 0.
            val rows = getRows(context, AppSettings.getXlsIncludeArchived(context)) ?: return false
            val workbook = HSSFWorkbook()
            val sheet = workbook.createSheet("PasswordSafe")
            for ((rowIndex, row) in rows.withIndex()) {
                val sheetRow = sheet.createRow(rowIndex)
                for ((cellIndex, value) in row.withIndex()) {
                    sheetRow.createCell(cellIndex).setCellValue(value)
                }
            }
            // The output stream is closed before the workbook itself is closed.
            FileOutputStream(path).use { workbook.write(it) }
            workbook.close()
            return true
        }

        /**
         * One block per entry on A4 pages: the title, its categories, then "element: value" lines.
         */
        fun exportPdf(context: Context, path: String): Boolean {
            val rows = getRows(context, AppSettings.getPdfIncludeArchived(context)) ?: return false
            // getRows always puts the header first, so rows[0] exists even when there are no
            // entries.
            val header = rows[0]
            val lines = ArrayList<Pair<String, Boolean>>()
            for (row in rows.drop(1)) {
                // The true flag marks a title line, which is set in the bold font.
                lines.add(Pair(row[0], true))
                if (row[1] != "") lines.add(Pair(header[1] + ": " + row[1], false))
                for (i in 2 until row.size) {
                    if (row[i] != "") lines.add(Pair(header[i] + ": " + row[i], false))
                }
                // The blank line separates entries; a block can still be split across a page
                // break.
                lines.add(Pair("", false))
            }
            // A plain PDF 1.4 file: Helvetica text, 47 lines per A4 page.
            val pages = if (lines.isEmpty()) listOf(emptyList()) else lines.chunked(47)
            val objects = ArrayList<ByteArray>()
            // Objects 1–4 are the catalog, page tree and two fonts, and page i uses objects 5+2i
            // and 6+2i. Two pages give "5 0 R 7 0 R", with contents 6 and 8.
            val pageRefs = pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }
            objects.add("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
            objects.add("<< /Type /Pages /Kids [$pageRefs] /Count ${pages.size} >>".toByteArray())
            objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
            objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".toByteArray())
            for ((index, page) in pages.withIndex()) {
                val content = java.io.ByteArrayOutputStream()
                content.write("BT 16 TL 40 800 Td\n".toByteArray())
                for ((text, isTitle) in page) {
                    // Backslashes are escaped first, so the ones added for parentheses are not
                    // doubled again.
                    val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    content.write((if (isTitle) "/F2 11 Tf (" else "/F1 11 Tf (").toByteArray())
                    // Characters that windows-1252 cannot encode are replaced by the charset's
                    // replacement byte.
                    content.write(escaped.toByteArray(charset("windows-1252")))
                    content.write(") Tj T*\n".toByteArray())
                }
                content.write("ET".toByteArray())
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * index} 0 R >>".toByteArray())
                // Length counts only the content bytes, not the newline written before endstream.
                objects.add(("<< /Length ${content.size()} >>\nstream\n").toByteArray() + content.toByteArray() + "\nendstream".toByteArray())
            }
            FileOutputStream(path).use { out ->
                var offset = 0
                val offsets = ArrayList<Int>()
                // Tracks the byte offset of every write so the cross-reference table can point to
                // each object.
                fun write(bytes: ByteArray) {
                    out.write(bytes)
                    offset += bytes.size
                }
                write("%PDF-1.4\n".toByteArray())
                for ((index, body) in objects.withIndex()) {
                    // The 9-byte header puts object 1 at offset 9.
                    offsets.add(offset)
                    write("${index + 1} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray())
                }
                val xref = offset
                // Entry 0 is the free head, so the size is objects+1; two pages give "0 9".
                val table = StringBuilder("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
                // Each entry is exactly 20 bytes: ten digits, a space, five digits, " n " and a
                // newline.
                offsets.forEach { table.append(String.format("%010d 00000 n \n", it)) }
                table.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
                write(table.toString().toByteArray())
            }
            return true
        }

        /**
         * The header row and one row per entry; null without an open database.
         */
        private fun getRows(context: Context, includeArchived: Boolean): List<Array<String>>? {
            val helper = DatabaseHelper.getInstance(context)
            // Returning null here is what makes every export return false without an open
            // database.
            if (helper?.database == null) return null
            val catalog = Catalog()
            catalog.load(context, helper)
            val rows = ArrayList<Array<String>>()
            rows.add(getCsvColumnNames(context, catalog).toTypedArray())
            val entryList = PasswordEntryList()
            entryList.loadEntries(context, helper)
            for (entry in entryList.entries) {
                // Archived entries are left out unless that export's setting includes them.
                if (entry.archived && !includeArchived) continue
                val row = ArrayList<String>()
                row.add(entry.getTitle())
                row.add(entry.history.items.joinToString(",") { it.name ?: "" })
                for (element in catalog.elements) {
                    // The first element with the matching id gives the value; a missing element
                    // leaves an empty cell.
                    row.add(entry.elements.getElements().firstOrNull { it.elementId == element.id }?.value ?: "")
                }
                rows.add(row.toTypedArray())
            }
            return rows
        }
    }
}
