import com.garvolin.lib.excel.TlnExcelSpreadsheetCompare;

import java.io.File;

/**
 * Excel compare (README "Office jobs"): needs Office's Spreadsheet Compare on Windows, elsewhere the
 * stand-in stubs/bin/AppVLP.exe linked under ProgramFiles. Without it isAvailable() answers false
 * and compare() prints the failed start and returns.
 * Arguments: two workbooks (default a.xlsx b.xlsx).
 */
public class ExcelCompareExample {
    public static void main(String[] args) {
        File a = new File(args.length > 1 ? args[0] : "a.xlsx");
        File b = new File(args.length > 1 ? args[1] : "b.xlsx");
        System.out.println("Spreadsheet Compare available: " + TlnExcelSpreadsheetCompare.isAvailable());
        TlnExcelSpreadsheetCompare.compare(a, b);
    }
}
