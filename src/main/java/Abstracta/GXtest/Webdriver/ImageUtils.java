package Abstracta.GXtest.Webdriver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

public class ImageUtils {

    /**
     * Returns a similarity percentage (from 0 to 100) comparing two images
     * Currently compares images by matching the pixels
     * @param image1Path path of one of the images to compare
     * @param image2Path path of the other image to compare
     * @return ReturnVals object containing the similarity result and the path of the file containing the evidence of differences
     */
    public static ReturnVals compareImages(String image1Path, String image2Path){
        // A path that parses as a URL is downloaded to GXtesttemp1 or GXtesttemp2 in the working
        // directory. A changed path marks a download, so that temp file is deleted after reading.
        boolean firstImgRemote = false;
        boolean secondImgRemote = false;
        //if the image is a remote URI, it gets downloaded to compare it, and we record it to delete the temp files after comparing
        String downloadedPath1 = downloadIfUriAndReturnPath(image1Path, 1 );
        String downloadedPath2 = downloadIfUriAndReturnPath(image2Path, 2);

        if (!image1Path.equals(downloadedPath1)) {firstImgRemote = true; image1Path = downloadedPath1;}
        if (!image2Path.equals(downloadedPath2)) {secondImgRemote = true; image2Path = downloadedPath2;}

        Utils.checkFileExists(image1Path);
        Utils.checkFileExists(image2Path);

        BufferedImage img1, img2;
        try{
            img1 = ImageIO.read(new File(image1Path));
            img2 = ImageIO.read(new File(image2Path));
            if (img1 == null || img2 == null) throw new IOException(String.format("No image reader for '%s' or '%s'", image1Path, image2Path));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        //remote temp files cleanup
        if (firstImgRemote) cleanupTempFiles(image1Path);
        if (secondImgRemote) cleanupTempFiles(image2Path);
        // When sizes differ, the images are compared on reduced grayscale copies and no diff file
        // is written.
        if ((img1.getWidth() != img2.getWidth()) || (img1.getHeight() != img2.getHeight())) {
            //Return percentage of similarity by comparing matrixes of differently dimension aspect ratio
            return new ReturnVals((compareImagesCustom(img1,img2)), "");
        }
        //check image hashes, if they are equal, images are equal (except for very rare cases)
        if (getHash(img1) == getHash(img2)) {
            Logger.getLogger().LogDebug("Images' hashes are equal => 100% match");
            return new ReturnVals(100, "");
        }
        else {
            //Return percentage of similarity by comparing pixel by pixel
            String diffPath = getValidDiffPath(image1Path);
            // Same size: the pixel comparison writes the diff image, and its path is returned.
            return new ReturnVals(compareImagesByPx(img1, img2, diffPath), diffPath);
        }
    }

    /**
     * Returns a valid image path for a difference evidence file in the GXtestFiles folder
     * If the path is already occupied, the file name won't be overrode
     * @param imgPath path to the image to compare
     * @return string containing the path for the difference evidence file
     */
    private static String getValidDiffPath(String imgPath) {
        // For example, "shots\\home.png" gives "homediff.png" in GXtestFiles, then
        // "homediff1.png", "homediff2.png" when those names are taken. If the path contains any
        // '/', only '/' is treated as a separator.
        String[] splitPath = imgPath.split("[.]");
        String extension = splitPath[splitPath.length - 1];
        String filePath = splitPath.length > 1 ? imgPath.substring(0, imgPath.lastIndexOf('.')) : imgPath;
        //get image name in different OS
        if (filePath.contains("/")) {
            String[] path = filePath.split("[/]");
            filePath = path[path.length-1];
        }
        else {
            String[] path = filePath.split("[\\\\]");
            filePath = path[path.length-1];
        }

        //GXtestFiles is the folder to store the diff files if exists, if not, its created
        Path gxtestFilesPath = Paths.get(Paths.get("").toAbsolutePath().toString(), "GXtestFiles");
        if(!Files.isDirectory(gxtestFilesPath)) {
            try {
                // A failed directory creation is ignored here; writing the diff file then fails.
                Files.createDirectory(gxtestFilesPath);
            } catch (IOException ignore) { }
        }
        //suggested diff file path
        Path basePath = Paths.get(gxtestFilesPath.toString(), filePath+"diff."+extension);

        if (!Files.exists(basePath)) return basePath.toString();

        //if name is already used, adds an int to make it different
        int i = 1;
        while (Files.exists(basePath)){
            basePath = Paths.get(gxtestFilesPath.toString(), filePath+"diff"+i+"."+extension);
            i++;
        }
        return basePath.toString();
    }

    /**
     * Copies an image from a remote URI if a valid URI was given
     * Returns the updated path to the downloaded file
     * if the given image path is not an URI, the method will keep it the same
     * The temp files will be deleted in the compare image method
     * @param imgPath image path to check and download to compare
     * @param imgNum number of the image being handled (1 if it's first/left, 2 if it's second/right)
     * returns same imgPath if no download is done
     */
    private static String downloadIfUriAndReturnPath(String imgPath, int imgNum) {
        //if uri is valid, download, setting the img path to the downloaded filepath
        if (isValidUri(imgPath)) {
            // Each slot uses a fixed name, so an earlier temp file with the same name is replaced.
            String tempFilePath = "GXtesttemp" + imgNum + "." + Utils.getPathExtension(imgPath);
            try (InputStream stream = new URL(imgPath).openStream()) {
                imgPath = tempFilePath;
                //Getting the bytes from the uri
                Files.copy(stream, Paths.get(tempFilePath), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException(String.format("Error downloading file '%s', please check the URI and connectivity", imgPath));
            }
            //image path is going to be the downloaded file
        }
        return imgPath;
    }

    //method to validate uri
    private static boolean isValidUri(String uri){
        try {
            // URL parsing needs a known protocol, so a Windows path like "C:\\a.png" is not
            // treated as a URI. file: URLs count and are copied too.
            URL url = new URL(uri);
            url.toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes temp files used for image comparison from remote images (uris)
     * @param imgPath path to the temp file that will be deleted
     */
    private static void cleanupTempFiles(String imgPath) {
        try {
            new File(imgPath).delete();
        } catch (Exception e) {
            Logger.getLogger().LogError("Error cleaning up temp files");
        }
    }
    
    /**
     * Returns a percentage of similarity from 0 to 100 of the images given
     * This method is to be used only when the images' shapes are different
     * @param img1 original buffered image
     * @param img2 image to be compared
     * @return percentage of similarity from 0 to 100
     */
    private static int compareImagesCustom(BufferedImage img1, BufferedImage img2) {
        // For example, 800x600 reduces to 200x150 (ratio 1.33) and 1000x600 to 125x75 (ratio
        // 1.67). They differ by more than 0.1, so the result is 0.
        int[] img1Ratio = getAspectRatio(img1.getWidth(), img1.getHeight());
        int[] img2Ratio = getAspectRatio(img2.getWidth(), img2.getHeight());
        //if shapes are not similar, return 0
        if(!shapesAreSimilar(img1Ratio, img2Ratio)) {
            Logger.getLogger().LogDebug(String.format("Images' shapes are not similar (%dx%d and %dx%d) => 0%% match", img1.getWidth(), img1.getHeight(), img2.getWidth(), img2.getHeight()));
            return 0;
        }
        //if shapes are different, a new matrix of color values is generated for each image, then matched
        byte[][] img1Grayscale = getGrayScaleValues(img1, img1Ratio[0], img1Ratio[1]);
        // Both images are scaled to the first image's reduced size, so the matrices have the same
        // shape.
        byte[][] img2Grayscale = getGrayScaleValues(img2, img1Ratio[0], img1Ratio[1]);

        //array where each px contains a value with the difference between the two images
        byte[][] differences = getDifferences(img1Grayscale, img2Grayscale, img1Ratio);

        int differencesCount = getDifferenceCount(differences, img1Ratio);
        
        //percentage = 100 - (100*differencesCount / totalOfPixels)
        Logger.getLogger().LogDebug(String.format("Found %d differences in %d", differencesCount, img1Ratio[0]*img1Ratio[1]));
        // Integer division truncates the difference percentage. 450 differences in 200x150 (30000)
        // give 100 - 1 = 99, and fewer than 1% differing pixels report 100.
        return 100 - (100 * differencesCount) / (img1Ratio[0] * img1Ratio[1]);
    }

    /**
     * Returns a percentage of similarity from 0 to 100 of the images given, matching each pixel
     * This method is to be used only when the images' shapes are the same or similar
     * @param img1 original buffered image
     * @param img2 image to be compared
     * @return percentage of similarity from 0 to 100
     */
    private static int compareImagesByPx(BufferedImage img1, BufferedImage img2, String diffImagePath) {
        /*final evidence image:
            same px colors as image 1
            different px are in pink
         */
        int dif = 0;
        Color pink = new Color(251, 72, 196);
        for (int x = 0; x < img1.getWidth(); x++) {
            for (int y = 0; y < img1.getHeight(); y++) {
                if (img1.getRGB(x,y) != img2.getRGB(x, y)) {
                    dif++;
                    // Marks img1 in place; compareImages does not use img1 after this call.
                    img1.setRGB(x,y,pink.getRGB());
                }
            }
        }
        //Write file diff
        try {
            // The format comes from the diff path's extension, which is the first image's
            // extension.
            ImageIO.write(img1, Utils.getPathExtension(diffImagePath), new File(diffImagePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        //image diff generated
        return 100 - (100 * dif / (img1.getWidth() * img1.getHeight()));
    }

    /**
     * Returns the differences between two images
     * @param differences array containing the differences between two images
     * @return the number of pixels with a different value
     */
    private static int getDifferenceCount(byte[][] differences, int[] ratio) {
        int differentPixelsCount = 0;
        for (int x = 0; x < ratio[0]; x++) {
            for (int y = 0; y < ratio[1]; y++) {
                //if a value is not 0, means that pixels are different
                if (differences[x][y] != 0) differentPixelsCount++;
            }
        }
        return differentPixelsCount;
    }

    /**
     * Returns an array where each px contains how different each image is
     * @param firstGray first image's grayscale matrix
     * @param secondGray second image's grayscale matrix
     * @return array containing the differences between two images
     */
    private static byte[][] getDifferences(byte[][] firstGray, byte[][] secondGray, int[] ratio) {
        byte[][] differences = new byte[ratio[0]][ratio[1]];
        for (int x = 0; x < ratio[0]; x++) {
            for (int y = 0; y < ratio[1]; y++) {
                // The int difference lies in 0..255, so the byte cast is zero only when the gray
                // levels match, which is all getDifferenceCount checks.
                differences[x][y] = (byte) Math.abs(firstGray[x][y] - secondGray[x][y]);
            }
        }
        return differences;
    }

    /**
     * Returns a byte matrix containing the RGB values of an image after being converted to grayscale
     * @param image image to be converted to grayscale and return RGB values array
     * @return array object containing the RGB values of the bufferedImage after being converted to grayscale
     */
    private static byte[][] getGrayScaleValues(BufferedImage image, int arrayColumns, int arrayRows) {
        byte[][] grayscale = new byte[arrayColumns][arrayRows];
        //make a copy then rescale it and then to gray
        BufferedImage auxImg = getGrayScaleVersion(getResizedVersion(image, arrayColumns, arrayRows));
        //reads the gray level of each pixel
        for (int x = 0; x < arrayColumns; x++) {
            for (int y = 0; y < arrayRows; y++) {
                Color c = new Color(auxImg.getRGB(x,y));
                // Gray levels above 127 become negative bytes; equality still holds, which is all
                // the callers rely on.
                grayscale[x][y] = (byte) Math.abs(c.getRed());
            }
        }
        return grayscale;
    }

    private static BufferedImage getResizedVersion(BufferedImage original, int newWidth, int newHeight) {
        // Create a buffered image without transparency
        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);

        // create graphics object and add original image to resize
        Graphics2D graphics2D = resizedImage.createGraphics();

        graphics2D.drawImage(original, 0, 0, newWidth, newHeight, null);

        // releases any system resources used by the graphics object
        graphics2D.dispose();
        return resizedImage;
    }

    public static BufferedImage getGrayScaleVersion(BufferedImage original)
    {
        // Changes original in place and returns the same object.
        for (int x = 0; x < original.getWidth(); x++) {
            for (int y = 0; y < original.getHeight(); y++) {
                int rgb = original.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = (rgb & 0xFF);
                // Normalize and gamma correct:
                // from 0-255 to from 0.0-1.0 in the sRGB color space
                double rr = Math.pow(r / 255.0, 2.2);
                double gg = Math.pow(g / 255.0, 2.2);
                double bb = Math.pow(b / 255.0, 2.2);

                // Calculate luminance:
                double lum = 0.2126 * rr + 0.7152 * gg + 0.0722 * bb;

                // Gamma compand and rescale to byte range
                int grayLevel = (int) (255.0 * Math.pow(lum, 1.0 / 2.2));
                // All three channels get the same level, so reading the red channel alone recovers
                // it.
                int gray = (grayLevel << 16) + (grayLevel << 8) + grayLevel;
                original.setRGB(x, y, gray);
            }
        }
        return original;
    }

    /**
     * Checks how much the aspect ratio differs from one to another image
     * @param ratio1 first array dimensions to be compared
     * @param ratio2 second array dimensions to be compared
     * @return true if the shapes are similar, i.e. the aspect ratio is different less than 0.1
     */
    public static boolean shapesAreSimilar(int[] ratio1, int[] ratio2) {
        // Compares width/height quotients with an absolute tolerance of 0.1.
        return Math.abs(((double) ratio1[0]/ratio1[1]) - ((double) ratio2[0]/ratio2[1])) < 0.1;
    }

    /**
     * Returns the minimum possible dimensions for the matrixes to be made of the aspect ratio proportional to the original dimensions
     * It avoids calculating from the original dimension due to the matrix sizes exploding and taking too much time or memory
     * @param width original image width
     * @param height original image height
     * @return int array with the rescaled dimensions the image should convert itself to
     */
    public static int[] getAspectRatio(int width, int height){
        int[] dimensions = new int[2];
        // Halves both sides with integer division until both lie in 50..200 or either drops below
        // 50. For example, 1920x1080 goes 960x540, 480x270, 240x135, 120x67. 1000x60 stops at
        // 500x30, which is still above 200 on one side.
        if (!isInRange(width, height) && !isBelowRange(width, height)) return getAspectRatio(width / 2, height / 2);
        else {
            dimensions[0] = width;
            dimensions[1] = height;
            return dimensions;
        }
    }

    /**
     * Checks if the image's dimensions are optimal for the number of pixels in the array
     * @param height original image height
     * @param width original image width
     * @return true if both height and width are in range 50-200
     */
    private static boolean isInRange(int height, int width) {
        // The conditions are symmetric, so the swapped parameter names do not change the result.
        return (50<=height & 50<=width & height<=200 & width <= 200);
    }

    /**
     * Checks if the image's dimensions are too small to be redimensioned
     * To work with fewer pixels and faster, the image dim should be greater than 50 pixels in each dimension
     * @param height original image height
     * @param width original image width
     * @return true if either height or width is less than 50
     */
    private static boolean isBelowRange(int height, int width) {
        return (50>height | 50>width);
    }
    /**
     * Generate a hash code for an image after converting it to grayscale
     * @param image image to generate the hash code for
     * @return hash code of the image after converting it to grayscale
     */
    public static int getHash(BufferedImage image) {
        byte[][] values = getGrayScaleValues(image, image.getWidth(), image.getHeight());
        // Seeded with the width. int overflow wraps and is part of the hashing; colors with the
        // same gray level hash alike.
        int hashCode = values.length;
        //hashCode = odd multiplier * previousHashCode + new number to add
        for (byte[] value : values) {
            for (byte aByte : value) {
                hashCode = hashCode * 1891 + aByte;
            }
        }
        return hashCode;
    }
}
