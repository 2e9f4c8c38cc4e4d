import com.garvolin.lib.tln_part_number.TlnPartNumber;

import java.util.Arrays;

/** Part numbers (XX123456), part number and revision (XX123456A01), revision kinds and lists. */
public class TlnPartNumberExample {
    public static void main(String[] args) {
        for (String pn : new String[] {"XY123456", "xy123456", "XY12345"})
            System.out.println("==> part number " + pn + ": " + TlnPartNumber.isValidPartNumber(pn));
        for (String code : new String[] {"XY123456A01", "AS123456B02", "XY123456A1"})
            System.out.println("==> " + code + ": with revision " + TlnPartNumber.isValidPartNumberAndRev(code)
                    + ", BOM " + TlnPartNumber.isValidBomPartNumberAndRev(code) + ", part " + TlnPartNumber.trimPartNumberOnly(code));
        for (String rev : new String[] {"A01", "A01_P_Click", "A01_Axis", "A01_P_Click\nB02_Q_Hexin", "TBD", "1A"})
            System.out.println("==> revision " + rev.replace("\n", "|") + ": " + TlnPartNumber.getRevisionType(rev));
        System.out.println("==> revisions " + Arrays.toString(TlnPartNumber.getRevisionsListWithoutSupplierInfo("A01_P_Click\r\nB02_Q_Hexin\n")));
        System.out.println("==> new part number " + TlnPartNumber.getPartNumber("me", 42));
    }
}
