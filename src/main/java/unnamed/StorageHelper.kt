package unnamed

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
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

        fun getCsvColumnNames(context: Context, catalog: Catalog): List<String> {
            val names = ArrayList<String>()
            names.add(context.getString(R.string.Csv_Column_Title))
            names.add(context.getString(R.string.Extended_Header_Categories))
            for (element in catalog.elements) {
                names.add(element.name ?: "")
            }
            return names
        }

        fun exportCsv(context: Context, path: String, password: String): Boolean = exportEntries(context, path, password)

        fun exportEntries(context: Context, path: String, password: String): Boolean {
            val rows = getRows(context, AppSettings.getCsvIncludeArchived(context)) ?: return false
            val keySize = AppSettings.getCsvEncryptKeySize(context)
            CSVWriter(OutputStreamWriter(FileOutputStream(path), Charsets.UTF_8), AppSettings.getCsvDelimiter(context)).use { writer ->
                for ((index, row) in rows.withIndex()) {
                    // The header row is never encrypted.
                    writer.writeNext(if (index == 0 || password == "") row else row.map {
                        if (it == "") it else {
                            val salt = Crypt.generateSalt()
                            Crypt.encrypt(it, Crypt.deriveKeyPbkdf2(salt, password, keySize, true), salt)
                        }
                    }.toTypedArray())
                }
            }
            return true
        }

        fun exportToFile(context: Context, path: String): Boolean {
            val rows = getRows(context, AppSettings.getXlsIncludeArchived(context)) ?: return false
            val workbook = HSSFWorkbook()
            val sheet = workbook.createSheet("PasswordSafe")
            for ((rowIndex, row) in rows.withIndex()) {
                val sheetRow = sheet.createRow(rowIndex)
                for ((cellIndex, value) in row.withIndex()) {
                    sheetRow.createCell(cellIndex).setCellValue(value)
                }
            }
            FileOutputStream(path).use { workbook.write(it) }
            workbook.close()
            return true
        }

        /**
         * One block per entry on A4 pages: the title, its categories, then "element: value" lines.
         */
        fun exportPdf(context: Context, path: String): Boolean {
            val rows = getRows(context, AppSettings.getPdfIncludeArchived(context)) ?: return false
            val header = rows[0]
            val lines = ArrayList<Pair<String, Boolean>>()
            for (row in rows.drop(1)) {
                lines.add(Pair(row[0], true))
                if (row[1] != "") lines.add(Pair(header[1] + ": " + row[1], false))
                for (i in 2 until row.size) {
                    if (row[i] != "") lines.add(Pair(header[i] + ": " + row[i], false))
                }
                lines.add(Pair("", false))
            }
            val document = PdfDocument()
            val paint = Paint()
            paint.textSize = 11f
            val titlePaint = Paint(paint)
            titlePaint.isFakeBoldText = true
            var pageNumber = 0
            var page: PdfDocument.Page? = null
            var y = 0f
            for ((text, isTitle) in lines) {
                if (page == null || y > 800f) {
                    if (page != null) document.finishPage(page)
                    pageNumber++
                    page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
                    y = 50f
                }
                page!!.canvas.drawText(text, 40f, y, if (isTitle) titlePaint else paint)
                y += 16f
            }
            if (page == null) page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            document.finishPage(page)
            FileOutputStream(path).use { document.writeTo(it) }
            document.close()
            return true
        }

        /**
         * The header row and one row per entry; null without an open database.
         */
        private fun getRows(context: Context, includeArchived: Boolean): List<Array<String>>? {
            val helper = DatabaseHelper.getInstance(context)
            if (helper?.database == null) return null
            val catalog = Catalog()
            catalog.load(context, helper)
            val rows = ArrayList<Array<String>>()
            rows.add(getCsvColumnNames(context, catalog).toTypedArray())
            val entryList = PasswordEntryList()
            entryList.loadEntries(context, helper)
            for (entry in entryList.getEntries()) {
                if (entry.archived && !includeArchived) continue
                val row = ArrayList<String>()
                row.add(entry.getTitle())
                row.add(entry.history.items.joinToString(",") { it.name ?: "" })
                for (element in catalog.elements) {
                    row.add(entry.elements.getElements().firstOrNull { it.elementId == element.id }?.value ?: "")
                }
                rows.add(row.toTypedArray())
            }
            return rows
        }
    }
}
