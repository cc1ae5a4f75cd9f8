package com.mimero.driver;

/**
 * Maps column-major sample data, with height samples per column, to an output image using
 * precomputed bilinear weights.
 */
public class ScanConverter {

    byte[] output = null;
    SampleWeight[] forwardWeights = null;
    SampleWeight[] inverseWeights = null;
    private final short maskWeight = 4; // Base weight of the mask sample
    private int width;
    private int height;
    private double radius;
    private double angleSpan;
    private double angle;
    private double depthStep;

    public ScanConverter(){

    }

    public ScanConverter(int width, int height, double radius, double angleSpan, double angle, double depthStep){
        if(output == null || this.width != width || this.height != height){
            this.width = width;
            this.height = height;
            output = new byte[this.width * this.height];
        }

        this.radius = radius;
        this.angleSpan = angleSpan;
        this.angle = angle;
        this.depthStep = depthStep;

        forwardWeights = null;
        inverseWeights = null;

        forwardWeights = new SampleWeight[width * height];
        inverseWeights = new SampleWeight[width * height];

        computeWeights();
    }

    protected void computeWeights()
    {
        // The span is split into width-1 steps, so columns 0 and width-1 land on its ends. For
        // example, a span of 1.0 with width 101 gives 0.01 per column.
        double angularStep = angleSpan/(width-1);

        // With angle 0, origin is 0 and both acos terms are π/2, so rayAt equals angleAt and colAt
        // equals col. The mapping is then the identity.
        double origin = radius * Math.sin(angle);
        double originAngle = Math.acos(origin / radius);

        for (int depth = 0; depth < height; depth++) {

            double depthRadius = radius + depth * depthStep;
            // Valid samples met so far on this depth line, capped at 4.
            short samples = 0;

            // Columns run right to left, so the sample index ramps 1, 2, 3, 4 from the rightmost
            // valid column and stays at 4 after that.
            for (int col = width - 1; col >= 0; col--) {
                // Map the cartesian image location to the original data.
                double angleAt = col * angularStep;
                double angleRel = Math.acos(origin / depthRadius);
                double rayAt = angleAt + angleRel - originAngle;
                double colAt = rayAt / angularStep;
                double depthAt = depth / Math.cos(angle);

                SampleWeight weight = new SampleWeight();
                int colIndex = (int) colAt;
                int depthIndex = (int) depthAt;

                // If the location is out of image, mark as invalid.
                if ((colIndex < 0) || (colIndex >= width-1) || (depthIndex < 0)) {
                    weight.valid = false;
                    weight.index = samples;
                }
                else
                {
                    // If the location is valid, compute weight and bias.
                    // Pick up 4 samples at a time.
                    if (samples < 4) samples++;

                    // When depth too large, clamp it to the last sample.
                    if (depthIndex >= height-1) {
                        depthIndex = height-1;
                        depthAt = depthIndex;
                    }

                    weight.valid = true;
                    weight.index = samples;
                    weight.row = (short) colIndex;
                    // Weight is 256 times the distance to the next index. For example, colAt 10.25
                    // gives index 10 with weight 192.
                    weight.rowWeight = (short) (256 * (colIndex + 1.0 - colAt));
                    weight.col = (short) depthIndex;
                    weight.colWeight = (short) (256 * (depthIndex + 1.0 - depthAt));
                }

                // Stored column-major, matching p0 = row*height+col in interpolate.
                forwardWeights[height * col + depth] = weight;

                // Compute an inverse map for deinterpolation.
                SampleWeight inverseWeight = new SampleWeight();

                // Mirrors the column: stored at width-1-col, it samples the mirrored location
                // width-1-colAt, whose lower index is width-2-row, with the complementary weight.
                inverseWeight.valid = weight.valid;
                inverseWeight.index = weight.index;
                inverseWeight.row = (short) (width - 2 - weight.row);
                inverseWeight.rowWeight = (short) (256 - weight.rowWeight);
                inverseWeight.col = weight.col;
                inverseWeight.colWeight = weight.colWeight;
                inverseWeights[height * (width - 1 - col) + depth] = inverseWeight;
            }
        }
    }

    // Blends the mask with bilinear samples of the image and the preview.
    byte[] interpolate(byte[] linearImage, byte[] linearMask, byte[] linearPreview){


        // Each output pixel is the weighted mean of mask×4 and each valid sample×index. For
        // example, mask 100, sample 200, index 4 gives (400+800)/8 = 150. count is at least 4, so
        // it never divides by zero.
        for(int i = 0; i < width * height; i++){
            int accum;
            int count;
            accum = (linearMask[i] & 0xFF) * maskWeight;
            count = maskWeight;

            if (forwardWeights[i].valid){
                SampleWeight weight = forwardWeights[i];
                short col, row;
                int p0, p1, p2, p3, upper, lower, interpolated;
                col = weight.col;
                row = weight.row;
                p0 = row * height + col;

                // On the last row or column, the missing neighbours fall back to p0 so indices
                // stay inside the image.
                if (row < width - 1) {
                    p1 = p0 + height;
                    p3 = p1;
                }
                else{
                    p1 = p0;
                    p3 = p1;
                }

                if (col < height - 1) {
                    p2 = p0 + 1;
                    p3++;
                }
                else {
                    p2 = p0;
                }

                int col0 = (linearImage[p0] & 0xFF);
                int col1 = (linearImage[p1] & 0xFF);
                int col2 = (linearImage[p2] & 0xFF);
                int col3 = (linearImage[p3] & 0xFF);
                upper =  col0* weight.colWeight + col2 * (256 - weight.colWeight);
                lower = col1 * weight.colWeight + col3 * (256 - weight.colWeight);
                // upper and lower are at most 255×256, so the product shifted by 16 stays within
                // 0–255.
                interpolated = (upper * weight.rowWeight + lower * (256 - weight.rowWeight)) >> 16; // Divide by 2^8 * 2^8
                if(interpolated > 255) interpolated = 255;  //limit color
                accum += interpolated * weight.index;
                count += weight.index;
            }

            if (inverseWeights[i].valid) {
                SampleWeight weight = inverseWeights[i];
                short col, row;
                int p0, p1, p2, p3, upper, lower, interpolated;

                col = weight.col;
                row = weight.row;

                p0 = row * height + col;
                if (row < width - 1) {
                    p1 = p0 + height;
                    p3 = p1;
                }
                else {
                    p1 = p0;
                    p3 = p1;
                }

                if (col < height - 1) {
                    p2 = p0 + 1;
                    p3++;
                }
                else{
                    p2 = p0;
                }

                int col0 = (linearPreview[p0] & 0xFF);
                int col1 = (linearPreview[p1] & 0xFF);
                int col2 = (linearPreview[p2] & 0xFF);
                int col3 = (linearPreview[p3] & 0xFF);
                upper =  col0 * weight.colWeight + col2 * (256- weight.colWeight);
                lower = col1 * weight.colWeight + col3 * (256- weight.colWeight);
                interpolated = (upper * weight.rowWeight + lower * (256 - weight.rowWeight)) >> 16;
                if(interpolated > 255) interpolated = 255;  //limit color
                accum += interpolated * weight.index;
                count += weight.index;
            }

            int average = accum / count;
            if(average > 255) average = 255;  //limit color
            if(average < 0) average = 0;  //limit negative value
            output[i] = (byte)(average & 0xFF);
        }
        return output;
    }

    protected class SampleWeight{
        boolean valid; // Is this location actually within the view
        short index; // 0 to 4 How many samples to use for interpolation
        short row; // Lower-left actual image index column of interpolation
        short rowWeight; // Weight for bilinear interpolation in row direction between 0 and 256
        short col; // Lower-left actual image index row of interpolation
        short colWeight; // Weight for bilinear interpolation in col direction between 0 and 256
    }

}
