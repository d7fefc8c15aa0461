package app.web.snapshot;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a one-page PDF that shows a JPEG image as it is, embedded with DCTDecode and neither
 * decoded nor encoded again.
 */
public class PdfWriter {

  /**
   * @param jpeg the bytes of a JPEG file
   * @param path where the PDF file is written
   * @param pageSize "CUSTOM", a page the size of the image, is the only size known
   * @param margin blank border around the image, in points
   * @param pageSource text written as a line at the foot of the page, or null for none
   */
  public static void writePdf(byte[] jpeg, String path, String pageSize, int margin, String pageSource)
      throws IOException {

    if (!"CUSTOM".equals(pageSize)) {
      throw new IllegalArgumentException("Unknown page size " + pageSize);
    }
    int[] size = jpegSize(jpeg);

    // one image pixel is one point; the source line sits on a white band over the image's foot.
    StringBuilder content = new StringBuilder("q " + size[0] + " 0 0 " + size[1] + " " + margin
        + " " + margin + " cm /Im0 Do Q\n");
    if (pageSource != null) {
      content.append("1 g ").append(margin).append(' ').append(margin).append(' ')
          .append(size[0]).append(" 12 re f 0 g\n")
          .append("BT /F1 8 Tf ").append(margin + 2).append(' ').append(margin + 3)
          .append(" Td (").append(pageSource.replace("\\", "\\\\").replace("(", "\\(")
          .replace(")", "\\)")).append(") Tj ET\n");
    }
    byte[] contentBytes = content.toString().getBytes("ISO-8859-1");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<Integer>();
    write(out, "%PDF-1.4\n");
    offsets.add(out.size());
    write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    offsets.add(out.size());
    write(out, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
    offsets.add(out.size());
    write(out, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (size[0] + 2 * margin) + " "
        + (size[1] + 2 * margin) + "] /Resources << /XObject << /Im0 4 0 R >> /Font << /F1 6 0 R >> >>"
        + " /Contents 5 0 R >>\nendobj\n");
    offsets.add(out.size());
    write(out, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + size[0] + " /Height " + size[1]
        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
        + " >>\nstream\n");
    out.write(jpeg);
    write(out, "\nendstream\nendobj\n");
    offsets.add(out.size());
    write(out, "5 0 obj\n<< /Length " + contentBytes.length + " >>\nstream\n");
    out.write(contentBytes);
    write(out, "\nendstream\nendobj\n");
    offsets.add(out.size());
    write(out, "6 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>\nendobj\n");

    int xref = out.size();
    write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) {
      write(out, String.format("%010d 00000 n \n", offset));
    }
    write(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref
        + "\n%%EOF\n");

    FileOutputStream file = new FileOutputStream(path);
    try {
      out.writeTo(file);
    } finally {
      file.close();
    }
  }

  private static void write(ByteArrayOutputStream out, String text) throws IOException {
    out.write(text.getBytes("ISO-8859-1"));
  }

  /**
   * Reads the width and height from the JPEG's start-of-frame header.
   */
  private static int[] jpegSize(byte[] jpeg) throws IOException {
    int i = 2;
    while (i + 8 < jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
      int marker = jpeg[i + 1] & 0xFF;
      // SOF0 to SOF15, but C4, C8 and CC are other markers.
      if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
        int height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
        int width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
        return new int[]{width, height};
      }
      i += 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
    }
    throw new IOException("No JPEG frame header found");
  }
}
